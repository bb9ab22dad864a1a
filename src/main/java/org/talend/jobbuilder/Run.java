/*
 * Launches an Eclipse-based command-line application as a child Java process for a Maven plugin,
 * and streams the child's output into the Maven log and an optional append-only file. Subclasses
 * supply the application id and the error lines to watch for, and may also supply their own
 * command and working directory. The shared getExecutionCommand builds the child's JVM options
 * from the plugin configuration and the Maven session's user properties. run wraps the subclass's
 * doRun and closes logWriter afterwards, so a writer opened by initLogFile lasts for one run.
 * RuntimeExecutor builds its command and error map when constructed; exec then reads stderr and
 * stdout on two threads and can end the whole JVM with status 1.
 */
package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.talend.jobbuilder.model.Constants;
import org.talend.jobbuilder.model.ERuntimeError;

abstract class Run {

    /**
     * Outcome of doRun: SKIPPED is returned by a subclass that found its work already done, as
     * RunInstall does for an existing installation.
     */
    enum Result {
        SUCCESS,
        SKIPPED
    }

    JobBuilder mojo;

    /**
     * Append-mode writer opened by initLogFile; while it is null the reader threads log only to
     * Maven.
     */
    FileWriter logWriter;

    volatile boolean commandExit = false;

    Log logger;

    Run(JobBuilder mojo) {
        this.mojo = mojo;
        logger = mojo.getLog();
    }


    /**
     * logWriter is closed in finally whether doRun returns or throws; a close failure is only
     * logged, so it cannot replace doRun's own result or exception.
     */
    Result run() throws MojoFailureException, MojoExecutionException {
        try {
            return doRun();
        } finally {
            try {
                if(logWriter != null) {
                    logWriter.close();
                }

            } catch (IOException e) {
                logger.error(e);
            }
        }

    }

    abstract Result doRun() throws MojoFailureException, MojoExecutionException;

    abstract List<ERuntimeError> getErrorsToCheck();

    abstract String getApplication();

    /**
     * Default working directory of the child process: the JVM's temp directory.
     */
    File getExecDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * When launcherPath is unset, the first file under productPath/plugins whose whole name
     * matches the launcher pattern is stored back on the mojo, so later calls reuse it. listFiles
     * gives no defined order, so with several matching jars the choice is unspecified. With none
     * the build fails.
     */
    List<String> getExecutionCommand() throws MojoFailureException {
        if (mojo.launcherPath == null) {
            File pluginsFolder = new File(mojo.productPath, "plugins");
            Pattern pattern = Pattern.compile("org.eclipse.equinox.launcher_.+\\.jar");
            File[] plugins = pluginsFolder.listFiles();
            if (plugins != null) {
                for (File plugin : plugins) {
                    if (pattern.matcher(plugin.getName()).matches()) {
                        mojo.launcherPath = plugin.getAbsolutePath();
                        break;
                    }
                }
            }
            if (mojo.launcherPath == null) {
                throw new MojoFailureException("Can not find equinox launcher!");
            }
        }

        // Order matters: all JVM options (-D, -X, agent) must come before -classpath and the main
        // class, because java passes everything after the main class to the program.
        List<String> commandList = new ArrayList<String>();
        commandList.add("java");

        addAdditionalProperties(mojo.jvmArguments, commandList);
        commandList.add("-Dmaven.local.repository=" + mojo.session.getLocalRepository().getBasedir());
        commandList.add("-Dci.mode=true");

        // A user property install.x=v or studio.x=v becomes -Dx=v, while talend.x=v keeps its full
        // key as -Dtalend.x=v.
        addArrangedProperties("install", true, commandList);
        addArrangedProperties("studio", true, commandList);
        addArrangedProperties("talend", false, commandList);

        // suspend=y makes the child wait for a debugger on socket port 9195 before it runs.
        if (mojo.debug) {
            commandList.add("-Xdebug");
            commandList.add("-agentlib:jdwp=server=y,transport=dt_socket,suspend=y,address=9195");
        }

        mojo.appendLiteP2Origin(commandList);
        mojo.appendLiteP2Patch(commandList);

        commandList.add("-classpath");
        commandList.add(mojo.launcherPath);
        commandList.add("org.eclipse.core.launcher.Main");
        commandList.add("-application");
        commandList.add(getApplication());
        commandList.add("-consolelog");
        commandList.add("-data");
        commandList.add(mojo.commandlineWorkspace);

        return commandList;

    }

    /**
     * Splits on whitespace but keeps a double-quoted run together. For example, -Xmx1g "-Dp=a b"
     * yields -Xmx1g and -Dp=a b, without the quotes, as no shell removes them.
     */
    void addAdditionalProperties(String propertyGroup, List<String> commandList) {
        if (propertyGroup != null && propertyGroup.length() > 0) {
            // A token is either a run that starts with a non-quote character and ends at
            // whitespace, or a quoted run matched lazily up to the nearest closing quote;
            // replaceAll strips a quote pair only when it wraps the whole token.
            Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(propertyGroup);
            while (m.find())
                commandList.add(m.group(1).replaceAll("^\"(.*)\"$", "$1"));
        }
    }

    /**
     * Adds one -D entry per session user property whose key starts with the prefix plus a dot. For
     * example, with prefix install the key install.foo=1 gives -Dfoo=1 when removePrefix is set,
     * and -Dinstall.foo=1 otherwise. A key equal to install alone is skipped because the dot is
     * required.
     */
    void addArrangedProperties(String prefix, boolean removePrefix, List<String> commandList) {
        String prefixField = prefix + ".";
        mojo.session.getUserProperties().entrySet().stream().filter(e -> e.getKey().toString().startsWith(prefixField))
                .forEach(e -> commandList.add("-D"
                        + (removePrefix ? StringUtils.substringAfter(e.getKey().toString(), prefixField) : e.getKey().toString()) + "="
                        + e.getValue()));
    }

    /**
     * Opens commandlineWorkspace/ci-builder.log for appending and creates it if absent. Past 10 MB
     * the file is deleted and recreated, so the log starts empty instead of being rotated. Any
     * IOException, including one from a missing workspace directory, fails the build.
     */
    void initLogFile() throws MojoFailureException {
        try {
            File logFile = new File(mojo.commandlineWorkspace + "/ci-builder.log");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            if(logFile.length() > 10485760/*10MB*/) {
                logFile.delete();
                logFile.createNewFile();
            }
            logWriter = new FileWriter(logFile, true);
        } catch (IOException e) {
            throw new MojoFailureException("Failed to init log file.", e);
        }
    }

    /**
     * Inner class: its reader threads use the owning Run's logger and logWriter.
     */
    class RuntimeExecutor {

        private static final String LOG_ERROR = "ERROR";

        private static final String LOG_OUTPUT = "OUTPUT";

        private static final int EXIT_OK = 0;

        /**
         * Exit code accepted alongside 0: exec returns it to the caller instead of ending the JVM.
         */
        private static final int EXIT_CI_RESTART = 191;

        private Process process;

        private List<String> command;

        private Map<String, ERuntimeError> errorsToCheck;

        RuntimeExecutor(Run runner) throws MojoFailureException {
            command = runner.getExecutionCommand();
            // Keys are the exact original error texts, so a line must equal a key as a whole to
            // match. Collectors.toMap throws IllegalStateException if two errors share the same
            // original text.
            errorsToCheck = runner.getErrorsToCheck().stream().collect(Collectors.toMap(ERuntimeError::getOriginalError, Function.identity()));
        }

        /**
         * 
         * @return the exit code of sub process if the command has been executed.
         */
        int exec() {
            // -1 also comes back when starting or waiting for the child fails, so a caller cannot
            // tell those cases from a child that exited with -1.
            if (command == null || command.isEmpty()) {
                return -1;
            }
            try {
                logger.info( "");
                logger.info( "Exec " + String.join(" ", command));

                // A null environment means the child inherits this JVM's environment; the
                // directory comes from getExecDir, which subclasses may override.
                process = Runtime.getRuntime().exec(command.toArray(new String[0]), null, getExecDir());
                Thread errorReader = new Thread(() -> run(process.getErrorStream(), LOG_ERROR));
                Thread outputReader = new Thread(() -> run(process.getInputStream(), LOG_OUTPUT));
                errorReader.start();
                outputReader.start();
                int returnValue = process.waitFor();
                // The readers end with the child's output, so its last lines are checked and logged
                // before an exit code ends the build or the log file is closed.
                errorReader.join();
                outputReader.join();
                // Any other exit code ends the Maven JVM through exit(). process is cleared first
                // so exit skips destroying a child that has already ended.
                if (returnValue != EXIT_OK && returnValue != EXIT_CI_RESTART) {
                    process = null;
                    exit();
                }
                return returnValue;
            } catch (Exception e) {
                logger.error( e);
            }
            return -1;
        }

        /**
         * Reads one stream until the child closes it. Each line is checked for watched errors
         * before it is logged, then written to the file as type>line and flushed at once, so the
         * file is current if exit() ends the JVM.
         */
        private void run(InputStream in, String type) {
            try {
                Long tick = null;
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line = null;

                while ((line = br.readLine()) != null) {
                    tick = checkErrors(line, tick);

                    switch (type) {
                    case LOG_OUTPUT:
                        logger.info( line.replace("[INFO]", ""));
                        break;
                    case LOG_ERROR:
                        logger.error( line.replace("[ERROR]", ""));
                        break;
                    }
                    if(logWriter != null) {
                        logWriter.write(type + ">" + line + Constants.LINE);
                        logWriter.flush();
                    }
                }
            } catch (IOException e) {
                logger.error( e);
            }
        }

        /**
         * A line is looked up only when the previous line left no tick. A matching error not
         * marked as delayed is logged by its friendly text, or by its original text when it has
         * none, and exit() ends the JVM there. A delayed error returns the match time and starts a
         * thread that calls exit once more than 2000 ms have passed, so the child can still write
         * output for up to two seconds. In every other case null is returned.
         */
        private Long checkErrors(String line, Long tick) {
            if (errorsToCheck != null && !errorsToCheck.isEmpty()) {
                if (tick == null) {
                    ERuntimeError error = errorsToCheck.get(line);
                    if (error != null) {
                        if (!error.isDelay()) {
                            logger.error( error.getFriendlyError() != null ? error.getFriendlyError() : error.getOriginalError());
                            exit();
                        }
                        tick = System.currentTimeMillis();
                        Long start = tick;
                        // For the types which need to delay response, monitor and kill
                        // process if timeout.
                        new Thread(() -> {
                            while (true) {
                                if ((System.currentTimeMillis() - start) > 2000l) {
                                    exit();
                                }
                            }
                        }).start();
                        return tick;
                    }
                }
            }
            return null;
        }

        List<String> getCommand() {
            return command;
        }


        /**
         * Destroys the child if it is still alive, then ends the whole JVM, Maven included, with
         * status 1; no code after a call to exit runs.
         */
        private void exit() {
            if (process != null && process.isAlive()) {
                logger.info( "Terminating sub process...");
                process.destroy();
            }
            logger.info( "A fatal error has occured, exiting...");
            System.exit(1);
        }

    }

}
