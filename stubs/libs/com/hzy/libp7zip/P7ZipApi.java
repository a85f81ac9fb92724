/*
 * Stand-in for p7zip's JNI binding com.hzy.libp7zip.P7ZipApi, whose native library can't load on
 * the JVM: runs the extract command that archive.CommandBuilder builds with commons-compress.
 */
package com.hzy.libp7zip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P7ZipApi {
    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** Runs "7z x archive -o<folder> ..." and returns 7-Zip's exit code: 0 done, 2 failed. */
    public static int executeCommand(String command) {
        List<String> args = new ArrayList<>();
        Matcher m = ARG.matcher(command);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        // A command other than x gives 2 here, whereas 7-Zip returns 7 for a command-line error;
        // this stub also needs the archive as the third word, ahead of any switch.
        if (args.size() < 3 || !args.get(1).equals("x")) {
            return 2;
        }
        String folder = ".";
        for (String arg : args) {
            if (arg.startsWith("-o")) {
                folder = arg.substring(2);
            }
        }
        try (SevenZFile archive = SevenZFile.builder().setFile(args.get(2)).get()) {
            for (SevenZArchiveEntry entry; (entry = archive.getNextEntry()) != null; ) {
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = archive.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }
}
