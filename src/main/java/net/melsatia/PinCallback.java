package net.melsatia;

// Marks the screen that a file download or decryption reports its migration progress to.
public interface PinCallback {
}
