/*
 * Plain JUnit tests, with no Android runner, of ValidationRule's phone-number, email and
 * password-length checks, each given both passing and failing samples.
 */
package com.norvelia.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The checks LoginActivity.isValidFields makes on the user name and password.
 */
public class ValidationRuleTest {

    /**
     * isPhoneNumber is called statically, while the email and password checks need this instance,
     * which JUnit builds anew for each test.
     */
    private final ValidationRule validationRule = new ValidationRule();

    @Test
    public void aUserNameOfDigitsIsAPhoneNumberAndNothingElseIs() {
        assertTrue(ValidationRule.isPhoneNumber("9876543210"));
        assertFalse(ValidationRule.isPhoneNumber("asha@example.com"));
        assertFalse(ValidationRule.isPhoneNumber("98765x3210"));
        // An empty user name is not a phone number.
        assertFalse(ValidationRule.isPhoneNumber(""));
    }

    @Test
    public void onlyACompleteAddressIsAValidEmail() {
        assertTrue(validationRule.isValidEmail("asha.rao+taxi@mail.example.com"));
        // A domain without a dot is rejected.
        assertFalse(validationRule.isValidEmail("asha@example"));
        assertFalse(validationRule.isValidEmail("asha.example.com"));
        assertFalse(validationRule.isValidEmail("asha @example.com"));
    }

    @Test
    public void aPasswordNeedsSixCharacters() {
        assertFalse(validationRule.isPasswordLengthValid("12345"));
        // Five characters fail and six pass, so six is the inclusive minimum.
        assertTrue(validationRule.isPasswordLengthValid("123456"));
    }
}
