package xyz.lanlevio.identity.cli.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Reads answers and passwords from the user.
 *
 * <p>On a console, passwords are read with echo turned off. Without one (piped input, scripts,
 * tests), every prompt reads the next line of standard input through one shared reader, so
 * answers given in sequence reach the prompts in sequence.
 */
public final class PasswordPrompt {

    private static InputStream readerSource;
    private static BufferedReader reader;

    private PasswordPrompt() {
    }

    /**
     * Asks for a line of text.
     *
     * @param prompt text shown before the answer
     * @return the answer, or null at end of input
     */
    public static String promptForText(String prompt) {
        Console console = System.console();
        if (console != null) {
            // The prompt goes in as an argument, not as the format string, so a '%' in it is
            // printed as it is.
            return console.readLine("%s", prompt);
        }
        System.out.print(prompt);
        // print adds no newline, so the prompt may stay buffered; it must be flushed before the
        // read blocks.
        System.out.flush();
        return readLine();
    }

    /**
     * Asks for a password without echoing it on a console.
     *
     * @param prompt text shown before the answer
     * @return the password, empty at end of input
     */
    public static char[] promptForPassword(String prompt) {
        Console console = System.console();
        if (console != null) {
            char[] password = console.readPassword("%s", prompt);
            // readPassword yields null at end of input; that becomes an empty array, so callers
            // handle one case, which promptForNewPassword rejects.
            return password != null ? password : new char[0];
        }
        System.out.print(prompt);
        System.out.flush();
        String line = readLine();
        return line != null ? line.toCharArray() : new char[0];
    }

    /**
     * Asks for a new password twice.
     *
     * @param prompt text shown before the first answer
     * @return the password
     * @throws IllegalStateException if the password is empty or the two answers differ
     */
    public static char[] promptForNewPassword(String prompt) {
        char[] password = promptForPassword(prompt);
        // This covers both an empty line and end of input.
        if (password.length == 0) {
            throw new IllegalStateException("Password cannot be empty");
        }
        char[] confirmation = promptForPassword("Confirm password: ");
        try {
            if (!Arrays.equals(password, confirmation)) {
                // On a mismatch the first answer is wiped before throwing. On success it goes to
                // the caller, who then owns it. The confirmation is always wiped.
                Arrays.fill(password, '\0');
                throw new IllegalStateException("Passwords do not match");
            }
            return password;
        } finally {
            Arrays.fill(confirmation, '\0');
        }
    }

    /**
     * Asks a yes/no question.
     *
     * @param question the question
     * @param defaultValue the answer taken for an empty line or end of input
     * @return true for y or yes, false for n or no, else the default
     */
    public static boolean promptForConfirmation(String question, boolean defaultValue) {
        String answer = promptForText(question + (defaultValue ? " [Y/n]: " : " [y/N]: "));
        if (answer == null || answer.isBlank()) {
            return defaultValue;
        }
        String normalized = answer.trim().toLowerCase();
        if (normalized.equals("y") || normalized.equals("yes")) {
            return true;
        }
        if (normalized.equals("n") || normalized.equals("no")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Synchronized so threads prompting at once cannot replace the shared reader in the middle of
     * another read.
     */
    private static synchronized String readLine() {
        // A new reader is made only when standard input is replaced, so buffered lines are not
        // lost between prompts.
        if (reader == null || readerSource != System.in) {
            readerSource = System.in;
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        try {
            String line = reader.readLine();
            if (line == null) {
                // At end of input no newline was typed, so one is printed to keep later output off
                // the prompt's line.
                System.out.println();
            }
            return line;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read input", e);
        }
    }
}
