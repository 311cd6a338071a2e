/*
 * Runs Package.main end to end inside a temporary folder. The first test builds a service module's
 * target and an assembly folder, then checks which jars, scripts and config reach target/deploy.
 * The second serves a zip of the globally installed grunt over a loopback HTTP server, runs a web
 * module whose Gruntfile writes dist, and checks deploy and cleanup. It then breaks the Gruntfile
 * and reruns Package in a child JVM to check the exit code and that no deploy appears. The write
 * helper is shared with TarPackageTest.
 */
package com.bridetia.facebook.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class PackageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * writeStringToFile creates parent directories, so fixtures at any depth need one call.
     */
    static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, "UTF-8");
    }

    @Test
    public void serviceModuleDeployHoldsLibBinAndConf() throws Exception {
        File root = tmp.getRoot();
        File target = new File(root, "mq-services/target");
        write(new File(target, "lib/commons-x-1.0.jar"), "dep");
        write(new File(target, "lib/rdb-services-api-1.0.jar"), "other service");
        write(new File(target, "mq-services-1.0.jar"), "built");
        write(new File(target, "mq-services-1.0-sources.jar"), "sources");
        write(new File(root, "assembly/bin/start.sh"), "start");
        write(new File(root, "assembly/log/log4j.xml"), "log");

        // The fixture puts assembly beside the module folder, i.e. at target/../../assembly.
        Package.main(new String[] { target.getAbsolutePath() });

        // lib must keep the third-party jar and the module's own jar, but not the sources jar or
        // another service's api jar.
        assertEquals(TarPackageTest.set("commons-x-1.0.jar", "mq-services-1.0.jar"), TarPackageTest.set(new File(target, "deploy/lib").list()));
        // bin scripts are copied as they are, while files from assembly/log are expected under
        // conf.
        assertEquals("start", FileUtils.readFileToString(new File(target, "deploy/bin/start.sh"), "UTF-8"));
        assertEquals("log", FileUtils.readFileToString(new File(target, "deploy/conf/log4j.xml"), "UTF-8"));
    }

    @Test
    public void walleWebDeployHoldsWhatGruntBuilt() throws Exception {
        File web = tmp.newFolder("walle-web");
        File target = new File(web, "target");
        target.mkdirs();
        // The default task writes two files into dist, giving known content to compare against
        // deploy.
        write(new File(web, "Gruntfile.js"), "module.exports = function (grunt) {\n"
                + "    grunt.registerTask('default', function () {\n"
                + "        grunt.file.write('dist/index.html', '<html>walle</html>');\n"
                + "        grunt.file.write('dist/js/app.js', 'var app;');\n"
                + "    });\n"
                + "};\n");

        // 用全局安装的 grunt 包做 node_modules.zip
        Process npm = new ProcessBuilder("npm", "root", "-g").start();
        // npm root -g prints the global node_modules path; the trailing newline is trimmed before
        // grunt is appended.
        Path grunt = new File(IOUtils.toString(new InputStreamReader(npm.getInputStream())).trim(), "grunt").toPath();
        // The test needs grunt installed globally and fails with this message otherwise.
        assertTrue("npm install -g grunt", Files.isDirectory(grunt));
        File zip = tmp.newFile("node_modules.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try (Stream<Path> files = Files.walk(grunt)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The node_modules/grunt/ prefix makes unzipping recreate node_modules;
                // backslashes become slashes so entry names match on Windows too.
                out.putNextEntry(new ZipEntry("node_modules/grunt/" + grunt.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        // Closing writes the zip's central directory before the server reads its length.
        out.close();

        // Port 0 lets the OS choose a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/node_modules.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length());
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(zip.toPath(), body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/node_modules.zip";
        try {
            // The second argument is the URL of the node_modules archive.
            Package.main(new String[] { target.getAbsolutePath(), url });

            // dist content is expected directly under deploy, without the dist folder.
            assertEquals("<html>walle</html>", FileUtils.readFileToString(new File(target, "deploy/index.html"), "UTF-8"));
            assertEquals("var app;", FileUtils.readFileToString(new File(target, "deploy/js/app.js"), "UTF-8"));
            // Both the downloaded zip and the extracted node_modules must be gone after the build.
            assertFalse(new File(web, "node_modules.zip").exists());
            assertFalse(new File(web, "node_modules").exists());

            // grunt 失败时不复制上次留下的 dist，进程以非 0 退出（main 会调 System.exit，另起 JVM）
            write(new File(web, "Gruntfile.js"), "module.exports = function (grunt) {\n"
                    + "    grunt.registerTask('default', function () { grunt.fail.warn('broken'); });\n"
                    + "};\n");
            // deploy is removed so the check below proves the failed run created none, even though
            // dist from the first run remains.
            FileUtils.deleteDirectory(new File(target, "deploy"));
            // The child uses this JVM's java binary and classpath so it loads the same classes;
            // output goes to a file so a full pipe cannot block it.
            Process failed = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), Package.class.getName(), target.getAbsolutePath(), url)
                    .redirectErrorStream(true).redirectOutput(tmp.newFile("failed.log")).start();
            // Any non-zero exit code counts as failure.
            assertTrue(failed.waitFor() != 0);
            assertFalse(new File(target, "deploy").exists());
        } finally {
            // Stopped without delay in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
