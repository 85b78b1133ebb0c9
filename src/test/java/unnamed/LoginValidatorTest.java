/*
 * Checks the input validators on sample strings. LoginValidator and PasswordValidator return a
 * Result that carries valid and error. EmailValidator, built with the application Context, returns
 * an Error value directly, where VALID means the address is accepted. The cases cover empty and
 * null input, spaces and symbols in logins, non-Latin letters, a too-short address, a missing @
 * and a throwaway domain.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginValidatorTest {

    @Test
    public void loginsHoldOnlyLatinLettersDigitsDashAndUnderscore() {
        LoginValidator validator = new LoginValidator();
        LoginValidator.Result result = validator.validate("Trader_1-x");
        assertTrue(result.valid);
        assertNull(result.error);

        assertEquals(LoginValidator.Error.ERR_EMPTY, validator.validate("").error);
        assertEquals(LoginValidator.Error.ERR_NOT_MATCH_PATTERN, validator.validate("trader one").error);
        assertEquals(LoginValidator.Error.ERR_NOT_MATCH_PATTERN, validator.validate("trader@mail").error);
        // Cyrillic letters are rejected although they are letters; only Latin ones pass.
        assertFalse(validator.validate("трейдер").valid);
    }

    @Test
    public void aPasswordMustBeGiven() {
        PasswordValidator validator = new PasswordValidator();
        // A null password counts as empty rather than throwing.
        assertEquals(PasswordValidator.Error.ERR_EMPTY, validator.validate(null).error);
        assertTrue(validator.validate("x").valid);
    }

    @Test
    public void anEmailMustBeGivenWellFormedAndNotAtAThrowawayDomain() {
        EmailValidator validator = new EmailValidator(RuntimeEnvironment.getApplication());
        // Spaces around the address don't make it invalid.
        assertEquals(EmailValidator.Error.VALID, validator.validateEmail(" trader@mail.example "));
        assertEquals(EmailValidator.Error.ERR_EMPTY, validator.validateEmail("  "));
        // This five-character address is reported as too short, not as a pattern mismatch.
        assertEquals(EmailValidator.Error.ERR_LENGTH_MIN, validator.validateEmail("a@b.c"));
        assertEquals(EmailValidator.Error.ERR_NOT_MATCH_PATTERN, validator.validateEmail("trader.mail.example"));
        // The throwaway-domain match ignores case, and getDomain gives the lower-cased part after
        // the @.
        assertEquals(EmailValidator.Error.ERR_FAKE_EMAIL, validator.validateEmail("trader@YopMail.com"));
        assertEquals("yopmail.com", validator.getDomain("trader@YopMail.com"));
    }
}
