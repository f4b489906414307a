/*
 * Replaces the application jar with a pending ".update" copy when one exists, then relaunches it
 * with the current environment, in the working directory. The child's standard error is read until
 * it closes. The collected text, along with any exception or replacement failure, is then printed
 * and written to logs/update.log.
 */
package com.lcw.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Update {

    public static void main(String[] args) {
        String root = System.getProperty("user.dir");
        File logFile = new File(root + "/logs/update.log");
        StringBuilder execMsg = new StringBuilder();
        String replaceFailure = "";
        try {
            Thread.sleep(500);
            System.out.println(root);
            File jar = new File(root + "/开发辅助.jar");
            File newFile = new File(root + "/开发辅助.jar.update");
            if (newFile.exists()) {
                // The delete result is only printed. If the old jar remains, the rename fails and
                // the failure note is appended in finally.
                System.out.println(jar.delete());
                if (!newFile.renameTo(jar)) {
                    replaceFailure = "\nCannot replace " + jar;
                }
            }
            // Environment is passed on to the relaunched jar as "KEY=VALUE" entries joined by '#'
            Map<String, String> map = System.getenv();
            map.entrySet().forEach(env -> {
                String key = env.getKey();
                String value = env.getValue();
                execMsg.append(key).append("=").append(value).append("#");
            });
            Process process = Runtime.getRuntime().exec("java -jar 开发辅助.jar", execMsg.toString().split("#"), jar.getParentFile());
            // Draining stdout on its own thread keeps the child from blocking on a full output
            // pipe while this thread reads stderr.
            new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().count()).start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String str = reader.readLine();
            execMsg.append("\n\n");
            // The loop ends only when the child closes stderr, so the log is written after that.
            while (str != null) {
                execMsg.append(str).append("\n");
                str = reader.readLine();
            }
        } catch (Exception e) {
            execMsg.append(e.getLocalizedMessage());
        } finally {
            execMsg.append(replaceFailure);
            System.out.println(execMsg.toString());
            logFile.getParentFile().mkdirs();
            // The log is overwritten on each run and begins with the environment entries gathered
            // above.
            try (FileWriter writer = new FileWriter(logFile)) {
                writer.write(execMsg.toString());
                writer.flush();
            } catch (IOException ex) {
                Logger.getLogger(Update.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
}
