/*
 * Moves the two bodian session files from the source directory into the target directory, creating
 * the target only when a source file exists and keeping any copy already there.
 */
package com.pelrazo.desktop.nodejs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class AccountFileMigration {
    private AccountFileMigration() {
    }

    public static void migrateBodian(File sourceDirectory, File targetDirectory) throws IOException {
        // Each name is handled on its own, so a missing first file does not stop the second.
        for (String name : new String[] {".bodian-session.json", ".bodian-session.device"}) {
            File source = new File(sourceDirectory, name);
            File target = new File(targetDirectory, name);
            if (!source.isFile()) {
                continue;
            }
            if (!targetDirectory.isDirectory() && !targetDirectory.mkdirs()) {
                throw new IOException("Account directory unavailable");
            }
            // An already migrated file wins; the old copy is simply dropped.
            if (target.exists()) {
                // A directory at the target name stops migration with an IOException before the
                // source is deleted.
                if (!target.isFile()) {
                    throw new IOException("Account file unavailable");
                }
                Files.delete(source.toPath());
            } else {
                Files.move(source.toPath(), target.toPath());
            }
        }
    }
}
