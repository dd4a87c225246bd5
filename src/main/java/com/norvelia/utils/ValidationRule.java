package com.norvelia.utils;

import java.util.regex.Pattern;

/**
 * Input checks of the login, sign-up, profile and forgot-password forms.
 */
public class ValidationRule {

    public static final int MIN_PASSWORD_LENGTH = 6;

    private static final Pattern PHONE_NUMBER = Pattern.compile("[0-9]+");
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /** Letters, with spaces, dots, apostrophes or hyphens between them. */
    private static final Pattern FULL_NAME = Pattern.compile("\\p{L}+([ .'-]+\\p{L}+)*\\.?");

    /**
     * True when the text is made of digits only, so a user name of digits is taken as a phone
     * number (its country code is picked separately).
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE_NUMBER.matcher(text).matches();
    }

    public boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public boolean isPasswordLengthValid(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    public boolean isValidFullName(String name) {
        return name != null && FULL_NAME.matcher(name.trim()).matches();
    }
}
