/*
 * Checks TarPackage.main against a module whose deploy folder is already built and an
 * assembly/paas tree holding per-service Dockerfiles and a project topology. Tar entry names are
 * read back with Ant's TarInputStream and compared as sets. One test checks every tar produced,
 * one that an existing topology tar is kept, and one that both mains leave an unknown module
 * untouched.
 */
package com.bridetia.facebook.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TarPackageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compared by equality, so order and duplicates in the arguments don't matter.
     */
    static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    /**
     * Only entry names are gathered; contents are not read.
     */
    static Set<String> entries(File tar) throws Exception {
        Set<String> names = new HashSet<String>();
        try (TarInputStream in = new TarInputStream(new FileInputStream(tar))) {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (TarEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** 已构建好 deploy 的 mq-services 模块，以及 assembly/paas 下的 dfile 与 project */
    File layout() throws Exception {
        File root = tmp.getRoot();
        File target = new File(root, "mq-services/target");
        PackageTest.write(new File(target, "deploy/lib/mq-services-1.0.jar"), "built");
        PackageTest.write(new File(target, "deploy/bin/start.sh"), "start");
        // conf is left empty so the tar must carry it as the directory entry conf/.
        new File(target, "deploy/conf").mkdirs();
        PackageTest.write(new File(root, "assembly/paas/dfile/mq-services/Dockerfile"), "FROM mq");
        // A second service's Dockerfile lets the tests check that only the module's own one is
        // packed.
        PackageTest.write(new File(root, "assembly/paas/dfile/rdb-services/Dockerfile"), "FROM rdb");
        PackageTest.write(new File(root, "assembly/paas/project/topology.yml"), "services");
        return target;
    }

    @Test
    public void tarsDeployCdAndTopology() throws Exception {
        File target = layout();
        File root = tmp.getRoot();

        // The tar name's _1.0 part reappears in the topology tar's name.
        TarPackage.main(new String[] { target.getAbsolutePath(), "mq-services_1.0.tar" });

        // Entry paths are relative to deploy, with no deploy/ prefix.
        Set<String> deploy = set("lib/mq-services-1.0.jar", "bin/start.sh", "conf/");
        assertEquals(deploy, entries(new File(target, "mq-services_1.0.tar")));
        assertEquals(deploy, entries(new File(root, "deploy/mq-services_1.0.tar")));
        // The CD tar holds the deploy tar, renamed mq-services.tar, and only this module's
        // Dockerfile, both under a folder named after the module.
        assertEquals(set("mq-services/mq-services.tar", "mq-services/Dockerfile"), entries(new File(root, "deploy/cd/mq-services_1.0.tar")));
        // The inner tar also stays under target/CDdeploy with the deploy entries.
        assertEquals(deploy, entries(new File(target, "CDdeploy/mq-services/mq-services.tar")));
        // topology.yml is stored without its project/ path.
        assertEquals(set("topology.yml"), entries(new File(root, "deploy/cd/topology_1.0.tar")));
    }

    @Test
    public void existingTopologyIsKept() throws Exception {
        File target = layout();
        File topology = new File(tmp.getRoot(), "deploy/cd/topology_1.0.tar");
        // The file isn't a tar; the check is that TarPackage leaves its content as it is.
        PackageTest.write(topology, "earlier");

        TarPackage.main(new String[] { target.getAbsolutePath(), "mq-services_1.0.tar" });

        assertEquals("earlier", FileUtils.readFileToString(topology, "UTF-8"));
    }

    @Test
    public void unknownProjectIsSkippedByBothMains() throws Exception {
        // A module with no matching assembly files, which both mains are expected to skip.
        File target = new File(tmp.getRoot(), "other-module/target");
        PackageTest.write(new File(target, "deploy/bin/start.sh"), "start");

        Package.main(new String[] { target.getAbsolutePath() });
        TarPackage.main(new String[] { target.getAbsolutePath(), "other-module_1.0.tar" });

        // target still holds only deploy, and deploy only bin, so nothing was added by either
        // main.
        assertEquals(set("deploy"), set(target.list()));
        assertEquals(set("bin"), set(new File(target, "deploy").list()));
        // No top-level deploy folder is created beside the module either.
        assertFalse(new File(tmp.getRoot(), "deploy").exists());
    }
}
