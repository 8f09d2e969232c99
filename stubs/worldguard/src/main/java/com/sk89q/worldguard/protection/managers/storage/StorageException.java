// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.managers.storage;

public class StorageException extends Exception {
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
