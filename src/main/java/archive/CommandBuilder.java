package archive;

/** Builds the 7-Zip command lines that P7ZipApi runs. */
public class CommandBuilder {
    /** Extracts the archive into the folder with full paths, overwriting what is there. */
    public static String build(String archivePath, String destinationDir) {
        // The -o switch takes the folder with no space after it; quotes keep paths with spaces as
        // one argument.
        return "7z x \"" + archivePath + "\" \"-o" + destinationDir + "\" -aoa";
    }
}
