/*
 * Assembles a deploy directory for a project build, given the build directory as the first
 * argument. ServiceProject.getProject matches that path against known project names. An unmatched
 * path does nothing. A matched project other than walle-web gets its dependency jars, its own
 * built jars, and the shared bin and log folders copied under deploy. walle-web instead downloads
 * and unzips a node_modules archive from the second argument, runs grunt with the current shell
 * environment, and copies the resulting dist folder into deploy. Any Throwable in either branch
 * prints a trace and exits with status -1, so the calling build sees the failure.
 */
package com.bridetia.facebook.plugin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 部署包构造辅助类：服务项目复制依赖 jar、脚本与配置到 deploy 目录；web 项目下载 node_modules 并执行 grunt 编译打包
 * 
 */
public class Package {

    /**
     * [0]-> service project parentPath 项目的所在的目录 [1]-> node_modules 压缩包的下载地址
     */
    public static void main(String[] args) {
        //父模块路径
        File buildDir = new File(args[0]);
        try {
            // Matching is by substring, so a build path such as ".../mq-services/target" yields
            // mqServices, while a path containing no known name yields null and neither branch
            // runs.
            ServiceProject serviceProject = ServiceProject.getProject(buildDir.getPath());

            //未知项目不执行，walle-web 项目单独处理
            if (serviceProject != null && ServiceProject.walleweb != serviceProject) {
                // 先把依赖的jar 复制到deploy目录下
                File todeploylib = new File(buildDir.getPath() + "/deploy/lib");
                // Emptying an existing deploy/lib keeps jars from an earlier run from being
                // packaged again.
                if (todeploylib.exists()) {
                    FileUtils.cleanDirectory(todeploylib);
                } else {
                    todeploylib.mkdirs();
                }

                System.out.println("-------------------开始复制依赖 jar 到 deploy lib中-------------------------");

                File fromlib = new File(buildDir.getPath() + "/lib");
                // listFiles returns null when lib is missing, and the loop then throws; the outer
                // catch turns that into exit -1.
                File[] alllibs = fromlib.listFiles();
                for (File jar : alllibs) {
                    //这里过滤掉服务项目自身的 jar
                    if (ServiceProject.getProject(jar.getName()) == null) {
                        FileUtils.copyFileToDirectory(jar, todeploylib);
                    }
                }

                //获取服务项目构建之后的jar
                File[] buildfilearray = buildDir.listFiles();
                for (File file : buildfilearray) {
                    // Only top-level files of the build directory are checked: "x-1.0.jar" is
                    // copied, while "x-1.0-sources.jar" and non-jar files are not.
                    if (FilenameUtils.getExtension(file.getName()).equals("jar") && !file.getName().contains("sources")) {
                        FileUtils.copyFileToDirectory(file, todeploylib);
                    }
                }

                System.out.println("-------------------开始复制 shell script 到 deploy bin中-------------------------");
                //获取脚本目录
                File todeploybin = new File(buildDir.getPath() + "/deploy/bin");
                todeploybin.mkdirs();

                // The shared assembly folder is two levels above the build directory; for
                // ".../pmdr/mq-services/target" that is ".../pmdr/assembly/bin".
                File assemblybindir = new File(buildDir.getParentFile().getParentFile() + "/assembly/bin");
                FileUtils.copyDirectory(assemblybindir, todeploybin);

                System.out.println("-------------------开始复制 conf 到 deploy conf中-------------------------");
                //获取配置文件目录
                File todeployconf = new File(buildDir.getPath() + "/deploy/conf");
                todeployconf.mkdirs();

                File assemblylogdir = new File(buildDir.getParentFile().getParentFile() + "/assembly/log");
                // Files from assembly/log end up in deploy/conf, not in a log folder.
                FileUtils.copyDirectory(assemblylogdir, todeployconf);

                //walle-web project compile
            } else if (ServiceProject.walleweb == serviceProject) {
                //复制 html js 到 部署目录中
                //根目录
                File todeploy = new File(buildDir.getPath() + "/deploy/");
                // For the web project, grunt runs in the build directory's parent, and dist and
                // node_modules are read from there as well.
                File htmlsrcfile = buildDir.getParentFile();

                System.out.println("-------------------开始复制  html js 到 deploy -------------------------");

                //获取node_modules 模块配置路径
                System.out.println("-------------------开始获取需要的node_modules 模块 path " + args[1] + "    -------------------------");
                String nodeModules = htmlsrcfile.getPath() + "/node_modules.zip";
                // The second argument is needed only in this branch; the archive is saved as
                // node_modules.zip in the grunt working directory.
                HttpUtil.httpDownload(args[1], nodeModules);
                System.out.println("-------------------获取需要的node_modules 模块 path " + args[1] + " 完成   -------------------------");

                //解压文件
                System.out.println("------------------开始解压需要的node_modules 模块   -------------------------");
                // Unpacking into the same directory puts node_modules where grunt runs; the
                // cleanup later removes it under that name.
                HttpUtil.unZip(nodeModules, htmlsrcfile.getPath() + "/");
                System.out.println("------------------解压需要的node_modules 模块 完成   -------------------------");

                System.out.println("------------------- 开始编译打包新版本代码 执行 " + htmlsrcfile.getPath() + " grunt -------------------------");
                //数据持有
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
                CommandLine commandline = null;
                String OS = System.getProperty("os.name").toLowerCase();
                // On Windows grunt is started through cmd /c; on other systems it is started
                // directly.
                if (OS.indexOf("win") > -1) {
                    commandline = CommandLine.parse("cmd /c grunt");
                } else {
                    commandline = CommandLine.parse("grunt");
                }
                DefaultExecutor exec = new DefaultExecutor();
                // Passing null turns off exit-code checking, so execute returns any code instead
                // of throwing, and the check below decides success.
                exec.setExitValues(null);
                //流接收
                PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream, errorStream);
                exec.setStreamHandler(streamHandler);
                //设置执行目录，执行 grunt 编译打包
                exec.setWorkingDirectory(htmlsrcfile);

                // The environment read from a fresh shell is passed explicitly, so grunt gets
                // variables such as PATH as that shell reports them.
                int exitValue = exec.execute(commandline, getEnvVars());
                // Output is held in memory and printed only after grunt ends, decoded as GBK;
                // stdout comes first, then stderr.
                String out = outputStream.toString("gbk");
                String error = errorStream.toString("gbk");
                System.out.println(out + error);
                //grunt 返回非 0 即编译失败，不复制 dist
                if (exitValue != 0) {
                    throw new ExecuteException("grunt 编译打包失败", exitValue);
                }
                System.out.println("------------------- 编译打包新版本代码执行成功！！！ grunt -------------------------");

                System.out.println("-------------------开始复制 新版 html js 到 deploy  -------------------------");
                File targetfile = new File(todeploy + File.separator);
                // The contents of dist, not the dist folder itself, are copied into deploy.
                FileUtils.copyDirectory(new File(htmlsrcfile.getPath() + "/dist"), targetfile);

                // Cleanup errors are only logged, so a failed delete does not fail a build that
                // has already produced its output.
                try {
                    //做完迁移之后 删除不需要的文件 节约空间
                    //删除zip 解压包
                    FileUtils.deleteQuietly(new File(nodeModules));

                    //删除node_modules 目录
                    FileUtils.deleteDirectory(new File(htmlsrcfile.getPath() + "/node_modules"));
                } catch (Exception e) {
                    System.out.println("------------------- 删除node_modules 模块异常，然而这并不重要，就是给你说一下 o o  -------------------------");
                }

                System.out.println("------------------- 删除node_modules 模块完成 -------------------------");
            }
        } catch (Throwable ex) {
            System.out.println("------------------- 编译打包新版本代码异常 执行   grunt -------------------------");
            ex.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Runs "set" on Windows or "env" elsewhere and builds a map from its standard output, one
     * entry per line. Each line is split at its first '=', so "A=b=c" gives key "A" and value
     * "b=c". A later duplicate key overwrites an earlier one.
     */
    private static Map<String, String> getEnvVars() throws Throwable {
        Process p = null;
        Map<String, String> envVars = new HashMap<String, String>();

        Runtime r = Runtime.getRuntime();
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.indexOf("win") > -1) {
            p = r.exec("cmd.exe /c set");
        } else {
            p = r.exec("env");
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

        String line;
        while ((line = br.readLine()) != null) {
            int idx = line.indexOf('=');
            // 跳过不含 '=' 的行（如多行变量值的续行）
            if (idx < 0) {
                continue;
            }
            String key = line.substring(0, idx);
            String value = line.substring(idx + 1);
            envVars.put(key, value);
        }
        // All output is read before waitFor, so the child cannot block on a full output pipe while
        // this thread waits for it.
        br.close();
        p.waitFor();

        return envVars;
    }

    /**
     * For each file in dist whose name contains ".html" and is not in skiplist, puts that file's
     * content into a copy of the wrap template just before "<!--layout-main:end-->". It then
     * writes the result to "name.tmp", deletes the original, and moves the tmp file into its
     * place. If the end marker is missing, endIndex is -1 and insert throws.
     */
    private static void mergeHtml(File dist, File wrap, List<String> skiplist) throws Exception {
        String wrapContent = FileUtils.readFileToString(wrap, "UTF-8");
        int startIndex = wrapContent.indexOf("<!--layout-main:begin-->");
        int endIndex = wrapContent.indexOf("<!--layout-main:end-->");

        // Only direct children of dist are merged; subdirectories are not searched.
        File[] files = dist.listFiles();
        for (File file : files) {
            if (file.getName().contains(".html") && !skiplist.contains(file.getName())) {
                System.out.println("------------------- merege " + file.getName() + " -------------------------");
                File mergefile = new File(file.getPath() + ".tmp");
                mergefile.createNewFile();

                String fileContent = FileUtils.readFileToString(file, "UTF-8");
                // Each file starts from a fresh copy of the template, so endIndex, computed once,
                // is still valid for every insert.
                StringBuffer mergeContent = new StringBuffer(wrapContent);
                // With a wrap of "<b><!--layout-main:end--></b>" and content "X", the result is
                // "<b>X<!--layout-main:end--></b>".
                mergeContent.insert(endIndex, fileContent);

                FileUtils.writeStringToFile(mergefile, mergeContent.toString(), "UTF-8");
                FileUtils.deleteQuietly(file);
                FileUtils.moveFile(mergefile, file);
            }
        }
    }

}
