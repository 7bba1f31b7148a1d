/*
 * Keeps two small property files under the user's home directory: one holds the database address
 * and port, the other a flag recording whether a database error occurred. The constructor creates
 * the directory and, if it is absent, the config file seeded with localhost and 3306. Every write
 * loads the file, changes it and stores it, because storing replaces the whole file. Failures are
 * logged or turned into defaults rather than thrown, except from loadProps.
 */
package com.obroro.messenger.api.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JPropertyFileService {

    private final static String DIRECTORY_PATH = System.getProperty("user.home") + "/.obroro/messenger";
    private final static String FILE_PATH = DIRECTORY_PATH + "/config.properties";

    private final static String FILE_ERROR_PATH = System.getProperty("user.home") + "/.obroro/messenger/error.properties";

    /**
     * Held as a File so getDatabaseError can check that it exists before reading; it is assigned
     * last in the constructor, after the seeding call, which does not use it.
     */
    private final File fileError;

    public JPropertyFileService() {

        File directory = new File(DIRECTORY_PATH);

        if (!directory.isDirectory()) {
            try {
                directory.mkdirs();
            } catch (Exception e) {
                Logger.getLogger(JPropertyFileService.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        File file = new File(FILE_PATH);

        // Defaults are written only when the file did not exist, so an address saved earlier is
        // kept across restarts.
        if (!file.isFile()) {

            try {
                file.createNewFile();

                saveDatabaseAddress("localhost", "3306");

            } catch (IOException ex) {
                Logger.getLogger(JPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        fileError = new File(FILE_ERROR_PATH);
    }

    private void saveProps(Properties props) {
        // Opening a FileOutputStream truncates the file, so props must already hold every key that
        // should survive.
        try (final OutputStream out = new FileOutputStream(FILE_PATH)) {
            props.store(out, null);
        } catch (Exception e) {
            Logger.getLogger(JPropertyFileService.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    public Properties loadProps() throws Exception {
        try (final InputStream is = new FileInputStream(FILE_PATH)) {
            final Properties props = new Properties();

            props.load(is);

            return props;
        } catch (FileNotFoundException e) {

            // A missing file is created empty and the load is retried, which then reads an empty
            // set; if creation fails, that IOException reaches the caller.
            Files.createFile(Paths.get(FILE_PATH));

            return loadProps();
        }

    }

    public boolean isLocalDatabase() {
        try {
            final Properties props = loadProps();

            final String dbAddr = props.getProperty("db.addr").toLowerCase().trim();

            return dbAddr == null || dbAddr.isEmpty() || dbAddr.equals("localhost") || dbAddr.startsWith("127.0");

        } catch (Exception e) {

            // Any failure to read the settings is treated as a local database.
            return true;
        }
    }

    public void saveDatabaseAddress(final String dbAddr, final String dbPort) {
        try {
            final Properties props = loadProps();

            props.setProperty("db.addr", dbAddr);
            props.setProperty("db.port", dbPort);

            saveProps(props);
        } catch (Exception ex) {
            Logger.getLogger(JPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void savePropsError(Properties props) {
        try (final OutputStream out = new FileOutputStream(FILE_ERROR_PATH)) {
            props.store(out, null);
        } catch (Exception e) {
            Logger.getLogger(JPropertyFileService.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    private Properties loadPropsError() throws Exception {
        try (final InputStream is = new FileInputStream(FILE_ERROR_PATH)) {
            final Properties props = new Properties();

            props.load(is);

            return props;
        }

    }

    /**
     * Returns true only when the error file exists and its db.error value is exactly "true"; a
     * missing key makes equals run on null, and that exception falls through to false.
     */
    public Boolean getDatabaseError() {
        try {
            if (fileError.isFile()) {
                return loadPropsError().getProperty("db.error").equals("true");
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void saveDatabaseError(String error) {

        // The file is created first because loadPropsError, unlike loadProps, has no fallback for
        // a missing file.
        if (!fileError.isFile()) {
            try {
                fileError.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(JPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        try {
            final Properties props = loadPropsError();

            props.setProperty("db.error", error);

            savePropsError(props);
        } catch (Exception ex) {
            Logger.getLogger(JPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void removeDatabaseError() {

        saveDatabaseError("false");
    }

    public void addDatabaseError() {

        saveDatabaseError("true");
    }

}
