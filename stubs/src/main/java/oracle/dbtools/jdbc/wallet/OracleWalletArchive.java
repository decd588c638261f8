/* Stand-in for the maker's wallet library: a cloud wallet, a zip file or a folder, holding tnsnames.ora. */
package oracle.dbtools.jdbc.wallet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OracleWalletArchive {
    private final TNSNames tnsNames;

    /** reads the wallet's tnsnames.ora; fails when there is none */
    public OracleWalletArchive(File wallet) throws IOException {
        String text;
        if (wallet.isDirectory()) {
            text = Files.readString(new File(wallet, "tnsnames.ora").toPath());
        } else {
            try (ZipFile zip = new ZipFile(wallet)) {
                ZipEntry entry = zip.stream().filter(e -> new File(e.getName()).getName().equalsIgnoreCase("tnsnames.ora")).findFirst()
                        .orElseThrow(() -> new IOException("No tnsnames.ora in " + wallet));
                text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        tnsNames = new TNSNames(text);
    }

    public TNSNames getTNSNames() {
        return tnsNames;
    }
}
