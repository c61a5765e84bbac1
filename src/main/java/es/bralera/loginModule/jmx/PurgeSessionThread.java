package es.bralera.loginModule.jmx;

import java.io.File;

import org.jboss.logging.Logger;

/**
 * Background thread that deletes expired or unreadable serialized session files every half hour.
 */
public class PurgeSessionThread extends Thread {
    private static Logger log = Logger.getLogger(PurgeSessionThread.class);
    /**
     * Volatile, so end() called from another thread is seen by the worker.
     */
    volatile boolean stop = false;
    /**
     * Passed to SesionData.isExpired, which treats it as seconds.
     */
    long duration;
    public PurgeSessionThread(long duration) {
        this.duration = duration;
    }

    public void run() {
        String dir = System.getProperty("jboss.server.home.dir");
        // Same directory read by SeyconRealmServer.dumpActiveSessions.
        File f = new File (dir + "/work/seyconSession");
        if (! f.isDirectory()) {
            f.mkdirs();
        }
        
        while (! stop) {
            try {
                // The purge runs only after the first sleep, so nothing is purged during the first
                // thirty minutes; an interrupt just triggers an early purge.
                Thread.sleep(1800000 /* 30 * 60 * 1000 */); // Cada media hora 
            } catch (InterruptedException e) {
            }
            purgeFiles (f);
        }
    }

    private void purgeFiles(File f) {
        // listFiles returns null if the directory cannot be listed; then nothing is purged.
        File[] files = f.listFiles();

        // Checking stop lets end() cut a long purge short.
        for ( int i = 0; ! stop && files != null && i < files.length; i ++) {
            // Por cada fichero
            try {
                SesionData sesionInfo = SesionData.leer(files[i]);
                if (sesionInfo.isExpired(duration)) {
                    log.debug ("Purge session " + sesionInfo.getNumeroSesion());
                    files[i].delete();
                } else {
                    log.debug ("Session still alive " + sesionInfo.getNumeroSesion());
                }
            } catch (Exception e) {
                // Any file that fails to deserialize as SesionData is deleted, including files of
                // another format.
                log.info ("Cannot open session file " + files[i], e);
                // Forzamos el borrado -- no se ha podido acceder a este fichero de sesion.
                files[i].delete();
            }
        }
    }

    /**
     * Takes effect only after the current sleep ends, up to thirty minutes later.
     */
    public void end () {
        stop = true;
    }
}
