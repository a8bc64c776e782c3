/*
 * Copies the compiled classes out of Android library archives into one class folder. main opens
 * every file directly in the folder given first as a zip and reads each classes.jar or libs jar
 * fully into memory. unjar then walks those bytes with ZipInputStream and writes each file entry
 * under the output folder.
 */
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Extracts classes.jar and libs/*.jar of every AAR in args[0] into the class folder args[1]. */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        // Files.list does not recurse or filter by extension, so every direct entry of args[0] is
        // opened as a zip, and a file that is not one makes ZipFile throw.
        try (var aars = Files.list(Path.of(args[0]))) {
            for (Path aar : (Iterable<Path>) aars::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e).readAllBytes(), out);
                        }
                    }
                }
            }
        }
    }

    private static void unjar(byte[] jar, Path out) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because createDirectories makes parents as files
                // arrive. META-INF entries are left out, so no jar's manifest or signature files
                // are copied.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path target = out.resolve(e.getName()).normalize();
                Files.createDirectories(target.getParent());
                // When two jars hold the same path, the one written later replaces the earlier
                // file; the order comes from Files.list and from each zip's entry order.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
