/*
 * Rewrites a jar in place so that the static initializer of its ChainHelper class sets limit to a
 * given value. The jar is unpacked into a temporary directory, and Javassist loads the class from
 * there and replaces its initializer body. The changed class file is written to a second folder,
 * then copied over the unpacked tree. The tree is repacked with the original manifest, given the
 * source jar's timestamp and copied back over the source jar. Any failure is printed and reported
 * as false, and the temporary directory is removed in every case.
 */
package com.cyderex.generator.webapp;

import com.cyderex.commons.startup.commons.resources.JarHelper;

import java.io.File;
import java.io.IOException;
import java.util.jar.Manifest;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;

import org.apache.commons.io.FileUtils;

/**
 * Generator Finalizer. Used to set an expiration date on the MVC runtime jar.
 *
 */
public class GeneratorFinalizer {

  /**
   * Rewrites the given jar so that its chain helper uses the given expiration limit.
   * 
   * @param mvcJar
   * @param expDate
   * @return whether the jar was updated
   */
  public static final boolean setExpirationDate(String mvcJar, long expDate) {
    File tempDir = null;
    try {
      tempDir = createTempDirectory();
      // Forward slashes in the given path become the platform separator before it is made
      // canonical.
      File jarSrcFile = new File(mvcJar.replace('/', File.separatorChar)).getCanonicalFile();
      File jarTargetFile = new File(tempDir, "file.jar");
      File tempFolder = new File(tempDir, "temp");
      File tempFolder2 = new File(tempDir, "temp2");
      // The manifest is read before unpacking so the rebuilt jar can carry the same one.
      Manifest manifest = JarHelper.getManifest(jarSrcFile);
      JarHelper.unjarDir(jarSrcFile, tempFolder);
      ClassPool pool = ClassPool.getDefault();
      ClassPath cl = null;
      try {
        // The unpacked folder goes on the shared default pool's search path and is taken off in
        // the finally block, so later lookups never hit the deleted directory. Errors while
        // removing it, including a null path when insertion failed, are ignored.
        cl = pool.insertClassPath(tempFolder.getAbsolutePath());
        CtClass ctClass = pool.get("com.cyderex.web.mvc.controllers.ChainHelper");
        // For expDate 42 the new body is "limit=42L;". The whole initializer body is replaced, so
        // no other static setup in that class survives.
        String body = new StringBuilder("limit=").append(expDate).append("L;").toString();
        ctClass.getClassInitializer().setBody(body);
        ctClass.writeFile(tempFolder2.getAbsolutePath());
        // Detaching drops the class from the shared pool, so a later call reloads it from the new
        // jar.
        ctClass.detach();
      } finally {
        try {
          pool.removeClassPath(cl);
        } catch (Exception e) {
        }
      }
      FileUtils.copyDirectory(tempFolder2, tempFolder);
      // The manifest is passed explicitly to the rebuilt jar.
      JarHelper.makeJar(new File[] {tempFolder}, jarTargetFile, manifest, false);
      // Copying the source jar's modification time lets the rewritten jar look unchanged by date.
      jarTargetFile.setLastModified(jarSrcFile.lastModified());
      FileUtils.copyFile(jarTargetFile, jarSrcFile);
    } catch (Throwable e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        FileUtils.deleteDirectory(tempDir);
      } catch (Throwable e) {
      }
    }
    return true;
  }

  /**
   * createTempFile reserves a unique name, which is then deleted and recreated as a directory; the
   * results of delete and mkdir are not checked.
   */
  private static final File createTempDirectory() throws IOException {
    File dir = File.createTempFile("wrt", "tmp");
    dir.delete();
    dir.mkdir();
    return dir;
  }

}
