/*
 * For a recognised build directory, tars its deploy folder into a file named by the second
 * argument. It then builds a CD archive from that tar plus per-app template files. Both archives
 * are copied into deploy and deploy/cd two levels up, and a topology archive is created there once
 * per version. The second argument must contain "_": the part before it is the app name and the
 * part after is the version. The steps run in order because each one reads the file the previous
 * step wrote.
 */
package com.bridetia.facebook.plugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

public class TarPackage {

    /**
     * [0] -> parentPath
     * [1]->真正的tarname
     * 
     * @param args
     */
    public static void main(String[] args) {
        File buildDir = new File(args[0]);

        //过滤掉非服务项目
        ServiceProject serviceProject = ServiceProject.getProject(buildDir.getPath());

        // An unrecognised directory produces nothing and exits normally, without -1.
        if (serviceProject != null) {
            System.out.println("-------------------开始进行Tar 包生成-------------------------");

            File srcFile = new File(args[0] + "/deploy");
            File targetTarFile = new File(args[0] + "/" + args[1]);

            // Any IOException, or a name without "_" (which makes split index 1 fail), prints a
            // trace and exits with -1.
            try {
                //获取tar包
                createTar(srcFile, targetTarFile);

                //生成CD 用tar包
                File cdfile = createCDTar(args[0], args[1], targetTarFile);

                //复制到deploy中
                copyToParentDeploy(buildDir, targetTarFile);

                //复制到deploy/cd 目录下
                copyToParentCdDeploy(buildDir, cdfile);

                //生成topology 文件并且添加到 deploy/cd目录下
                createCdDeployTar(buildDir, args[1]);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(-1);
            }
        }
    }

    private static File createCDTar(String buildDirPath, String cdtarname, File targetTarFile) throws IOException {
        // For "app_v2", appname is "app" and version "v2"; version is not used further in this
        // method.
        String[] filenames = cdtarname.split("_");
        //docker file 存放模板命名
        String appname = filenames[0];
        String version = filenames[1];

        // The per-app folder is deleted and recreated so files from an earlier run do not end up
        // in the new archive.
        File cdDirFile = new File(buildDirPath + File.separator + "CDdeploy" + File.separator + appname);
        if (cdDirFile.exists()) {
            FileUtils.deleteDirectory(cdDirFile);
        }

        cdDirFile.mkdir();

        //复制tar包到cddirfile 目录下
        FileUtils.copyFile(targetTarFile, new File(cdDirFile.getPath() + File.separator + appname + ".tar"));

        //复制docker file 文件到目录下
        File assemblydfiledir = new File(new File(buildDirPath).getParentFile().getParentFile().getPath() + "/assembly/paas/dfile");

        // Every folder under assembly/paas/dfile whose name contains appname adds the entries
        // directly inside it to the per-app folder.
        File[] dockerfiles = assemblydfiledir.listFiles();
        for (File dockerfiledir : dockerfiles) {
            if (dockerfiledir.getName().contains(appname) && dockerfiledir.isDirectory()) {
                //开始复制 docker file 文件过来
                File[] dockerfilelist = dockerfiledir.listFiles();
                for (File file : dockerfilelist) {
                    System.out.println("copy docker file to cd deploy dir file name is" + file.getPath());
                    FileUtils.copyFileToDirectory(file, cdDirFile);
                }
            }
        }

        //生成cd tar包
        File cdTarFile = new File(cdDirFile.getParentFile().getPath() + File.separator + cdtarname);

        if (cdTarFile.exists()) {
            cdTarFile.delete();
        }

        cdTarFile.createNewFile();

        TarOutputStream out = new TarOutputStream(new BufferedOutputStream(new FileOutputStream(cdTarFile)));

        // The per-app folder itself is passed in, so every entry starts with "appname/"; createTar
        // instead passes children, so its entries sit at the archive root.
        tar(cdDirFile, out, "", true);

        // finish writes the end-of-archive records that close alone would not add.
        out.finish();

        out.close();

        return cdTarFile;
    }

    private static void createTar(File srcFile, File targetTarFile) throws IOException {
        if (targetTarFile.exists()) {
            System.out.println("start delete temp file :" + targetTarFile.isFile());
            targetTarFile.delete();
        }

        targetTarFile.createNewFile();

        TarOutputStream out = new TarOutputStream(new BufferedOutputStream(new FileOutputStream(targetTarFile)));

        File[] deploylist = srcFile.listFiles();

        for (File file : deploylist) {
            // Passing each child of deploy with an empty prefix gives entries like "lib/x.jar"
            // rather than "deploy/lib/x.jar".
            tar(file, out, "", true);
        }

        out.finish();

        out.close();

    }

    private static void copyToParentDeploy(File buildDir, File targetTarFile) throws IOException {
        // mkdir creates only the last level, so the grandparent of the build directory must
        // already exist.
        File parentdeploy = new File(buildDir.getParentFile().getParentFile().getPath() + "/deploy");
        if (!parentdeploy.exists()) {
            System.out.println("deploy目录不存在，创建该目录：");
            parentdeploy.mkdir();
        }

        System.out.println("-------------------复制:" + targetTarFile.getName() + " to " + parentdeploy.getPath());
        FileUtils.copyFile(targetTarFile, new File(parentdeploy.getPath() + "/" + targetTarFile.getName()));
    }

    private static void copyToParentCdDeploy(File buildDir, File targetTarFile) throws IOException {
        //获取上上层目录，deploy
        File parentdeploy = new File(buildDir.getParentFile().getParentFile().getPath() + "/deploy/cd");
        if (!parentdeploy.exists()) {
            System.out.println("deploy/cd目录不存在，创建该目录：");
            parentdeploy.mkdir();
        }

        System.out.println("-------------------复制:" + targetTarFile.getName() + " to " + parentdeploy.getPath());
        FileUtils.copyFile(targetTarFile, new File(parentdeploy.getPath() + "/" + targetTarFile.getName()));
    }

    private static void createCdDeployTar(File buildDir, String cdtarname) throws Exception {
        //cd project 配置文件目录
        File cdproject = new File(buildDir.getParentFile().getParentFile().getPath() + "/assembly/paas/project");

        //开始 压入cd 模板
        File parentCddeploy = new File(buildDir.getParentFile().getParentFile().getPath() + "/deploy/cd");
        // For "app_v2" the topology archive is deploy/cd/topology_v2.
        String version = cdtarname.split("_")[1];
        File cdTarFile = new File(parentCddeploy + File.separator + "topology" + "_" + version);

        // An existing topology archive for this version is left untouched, so only the first run
        // for a version writes it from assembly/paas/project.
        if (!cdTarFile.exists()) {
            cdTarFile.createNewFile();
            TarOutputStream out = new TarOutputStream(new BufferedOutputStream(new FileOutputStream(cdTarFile)));
            File[] deploylist = cdproject.listFiles();

            for (File file : deploylist) {
                tar(file, out, "", true);
            }

            out.finish();

            out.close();
        }

    }

    /**
     * 压缩成tar 格式包
     * 
     * @param file
     * @param out
     * @param dir
     * @param keepEmptyDir
     * @throws IOException
     */
    public static void tar(File file, TarOutputStream out, String dir, boolean keepEmptyDir) throws IOException {
        if (file.isDirectory()) {
            File[] listFile = file.listFiles();
            if (listFile.length == 0 && keepEmptyDir) { //为了保证压缩文件能够包含空文件夹
                out.putNextEntry(new TarEntry(dir + file.getName() + "/"));
                return;
            }

            for (File cfile : listFile) {
                // Each level appends its own name and "/", so nesting depth maps directly to entry
                // paths.
                tar(cfile, out, dir + file.getName() + "/", keepEmptyDir);
            }

        } else if (file.isFile()) {
            byte[] bt = new byte[4096];
            TarEntry ze = new TarEntry(dir + file.getName());
            // The tar header holds the size and is written at putNextEntry, so the size must be
            // set before the data is written and must match the bytes that follow.
            ze.setSize(file.length());
            out.putNextEntry(ze);

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                int i = 0;
                while ((i = fis.read(bt)) != -1) {
                    out.write(bt, 0, i);
                }
            } catch (IOException ex) {
                throw new IOException("写入归档文件出现异常", ex);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }

                    // The entry is closed in finally, so the archive stream is ready for the next
                    // entry even after a read error.
                    out.closeEntry();
                } catch (IOException ex) {
                    throw new IOException("关闭输入流出现异常");
                }
            }
        }
    }

}
