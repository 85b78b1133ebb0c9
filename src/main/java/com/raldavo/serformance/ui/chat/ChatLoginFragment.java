/*
 * Runs the chat sign-in and sign-up screen as a dialog on tablets and as a main-activity screen
 * elsewhere, switching one inflated layout between login, registration, social-name choice and
 * registration-complete states by toggling view visibility. Form input is checked by validators
 * and sent through the ChatFacade singleton, while Facebook and Google sign-in results are routed
 * through handleSocialAccount. Results come back asynchronously as Publisher events, which
 * handleEvent maps to the next step, a success navigation or an error hint. The current LoginStep
 * is shared state read by event handling, the layout listener and onStart, so setLoginStep must
 * run before those paths rely on it.
 */
package com.raldavo.serformance.ui.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.RobotoTextView;
import com.raldavo.finteza.FintezaConnect;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.ViewUtils;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.Api;
import com.raldavo.terr.ChatFacade;

import java.util.HashMap;
import java.util.Map;

import unnamed.EmailValidator;
import unnamed.LoginValidator;
import android.app.AlertDialog;
import unnamed.PasswordValidator;

/**
 * Modal dialog that handles login/register in social chat.
 */
@SuppressLint("ParcelCreator")
public class ChatLoginFragment extends BaseDialogFragment implements FacebookLoginHelper.LoginCallback
{

  /**
   * Built anew on each setupGoogleButton call; its sign-in intent is launched by the Google button
   * and answered in onActivityResult.
   */
  private GoogleSignInClient googleSignInClient;

  /**
   * Request code that onActivityResult matches to route the result to Google sign-in handling; any
   * other code goes to the Facebook helper.
   */
  private static final int RC_SIGN_IN = 9001;

  private View registerButton = null;

  private View loginButton = null;

  private TextInputLayout loginLayout;

  private TextInputLayout emailLayout;

  private TextInputLayout passwordLayout;

  private RobotoTextView hintDetails;

  private RobotoTextView passwordHint;

  private View loginTitle;

  private View registerTitle;

  private LoginButton facebookLoginButton;

  private SignInButton googleLoginButton;

  private TextView mqlHint;

  private View loginMethodHint;

  private View loginProgress;

  private View registerProgress;

  private RobotoTextView redirectLink;

  /**
   * Kept so adjustLogoVisibility can unregister it after its first measured pass, making the logo
   * check run roughly once per registration.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

  /**
   * Refreshed from the current locale on every setLoginStep and passed to the clickable-link
   * builders.
   */
  private String language;

  /**
   * Created lazily by getSocialController; null until the first call, so createLoginClickListener
   * guards against it.
   */
  private FacebookLoginHelper controller;

  /**
   * Current form state; set only through setLoginStep, and read by handleSocialAccount,
   * handleEvent, onStart and the layout listener.
   */
  private LoginStep loginStep;

  /**
   * Subscribed in onStart and unsubscribed in onStop, so it only reacts while the fragment is
   * started.
   */
  private final TerminalEventListener publisherListener = new TerminalEventListener() {

    @Override
    public void onEvent(int event, int code, Object data)
    {
      // An event can arrive after detach; without an activity, getString and view updates would
      // fail.
      if (getActivity() == null) {
        return;
      }
      // Only event 8 is acted on. Data that is not an Integer becomes -1, so
      // handleEvent treats it as "no server error code" and shows no error text.
      final boolean needHideProgress = event == 8;
      if (needHideProgress) {
        try {
          // Any later ClassCastException from handling is logged instead of crashing; progress is
          // then left as it was because hideProgress is skipped.
          int errorCode = data instanceof Integer ? (Integer) data : -1;
          handleEvent(code, errorCode);
          hideProgress();
        } catch (ClassCastException e) {
          Journal.add("Chat", "bad data received");
        }
      }
    }
  };

  /**
   * Attempt to sign in with the account specified by the login form.
   * If there are form errors (invalid login, missing fields, etc.), the
   * errors are presented and no actual login attempt is made.
   */
  private void attemptLogin()
  {
    // Missing edit text means there is no input to validate, so the attempt is silently dropped.
    final EditText loginEdit = loginLayout.getEditText();
    if (loginEdit == null) {
      return;
    }

    // Store values at the time of the login attempt.
    final String login = loginEdit.getText().toString().trim();

    // Check for a valid login.
    final LoginValidator.Result loginResult = new LoginValidator().validate(login);
    // Password is checked only after the login passes, so a bad login shows just the login error
    // even if the password is empty too.
    final boolean loginValid = loginResult.valid;
    if (loginValid) {
      clearError(loginLayout);
      hintDetails.setVisibility(View.INVISIBLE);
      final EditText etPassword = passwordLayout.getEditText();
      if (etPassword == null) {
        return;
      }
      final String password = etPassword.getText().toString();
      // Check for a valid password.
      final PasswordValidator.Result validationResult = new PasswordValidator().validate(password);
      if (validationResult.valid) {
        clearPasswordError();
        loginWithCredentials(login, password);
      } else {
        showPasswordValidationError(validationResult.error);
      }
    } else {
      // Invalid-login text is shown first, then replaced by the required-field text when the
      // validator reports the login as empty.
      showLoginError(getString(R.string.login_invalid));
      switch (loginResult.error) {
        case ERR_EMPTY:
          showLoginError(getString(R.string.login_required));
          break;
      }
    }
  }

  /**
   * Attempt to register the account specified by the registration form.
   * If there are form errors (invalid email, missing fields, etc.), the
   * errors are presented and no actual register attempt is made.
   */
  private void attemptRegister()
  {
    // Unlike attemptLogin, both login and email are validated on every attempt so both errors can
    // be shown together.
    final EditText loginEdit = loginLayout.getEditText();
    if (loginEdit == null) {
      return;
    }

    // Store values at the time of the register attempt.
    final String login = loginEdit.getText().toString().trim();
    final EditText etEmail = emailLayout.getEditText();
    if (etEmail == null) {
      return;
    }
    // Email is not trimmed, unlike the login, so surrounding spaces reach the validator.
    final String email = etEmail.getText().toString();

    // Check for a valid login.
    final LoginValidator.Result loginResult = new LoginValidator().validate(login);
    final boolean loginValid = loginResult.valid;
    if (loginValid) {
      clearError(loginLayout);
      hintDetails.setVisibility(View.INVISIBLE);
    } else {
      showLoginError(getString(R.string.login_invalid));
    }

    // Check for a valid email address.
    boolean emailValid = false;
    // The validator gets the activity, which may be null if the fragment has just detached.
    final EmailValidator emailValidator = new EmailValidator(getActivity());
    final EmailValidator.Error validationResult = emailValidator.validateEmail(email);
    switch (validationResult) {
      // A fake-email result also pushes an event carrying the domain before marking the field;
      // empty, short or pattern failures only show the required-email text.
      case ERR_FAKE_EMAIL:
        final String domain = emailValidator.getDomain(email);
        reportFakeEmail(domain);
        showError(emailLayout);
        showEmailError(getString(R.string.mql_bad_email_error));
        break;
      case ERR_NOT_MATCH_PATTERN:
      case ERR_EMPTY:
      case ERR_LENGTH_MIN:
        showEmailError(getString(R.string.email_required));
        break;
      case VALID:
        clearError(emailLayout);
        passwordHint.setVisibility(View.INVISIBLE);
        emailValid = true;
        break;
    }
    // Registration is sent only when both checks pass; a validator result not handled by the
    // switch leaves emailValid false.
    final boolean valid = loginValid && emailValid;
    if (valid) {
      registerAccount(login, email);
    }
  }

  /**
   * Progress is shown before the request with no success check, unlike registerAccount; it is
   * hidden later by the publisher event.
   */
  private void registerFacebookUser(final String login, final String fbId, final String accessToken)
  {
    showRegisterProgress();
    final ChatFacade chat = ChatFacade.getInstance();
    chat.registerFacebook(login, fbId, accessToken);
  }

  private void registerGoogleUser(final String login, final String id, final String idToken)
  {
    showRegisterProgress();
    final ChatFacade chat = ChatFacade.getInstance();
    chat.registerGoogle(login, id, idToken);
  }

  /**
   * Empty or null domain sends nothing; otherwise the event payload is a two-entry map naming the
   * unit and the domain value.
   */
  private void reportFakeEmail(final String domain)
  {
    if (TextUtils.isEmpty(domain)) {
      return;
    }
    final Map<String, String> target = new HashMap<>();
    target.put("unit", "domain");
    target.put("value", domain);
    FintezaConnect.pushEventOur("Registration Fake Email", target);
  }

  /**
   * Uses the given value when non-empty; otherwise falls back to the first device account of type
   * "com.google", and leaves the field untouched when there is none.
   */
  private void prefillEmail(@NonNull final TextInputLayout layout, final String value)
  {
    final EditText textEdit = layout.getEditText();
    if (textEdit == null) {
      return;
    }
    String emailTemp = value;
    if (TextUtils.isEmpty(value)) {
      final AccountManager manager = AccountManager.get(getActivity());
      final Account[] accounts = manager.getAccountsByType("com.google");
      if (accounts.length == 0) {
        return;
      }
      emailTemp = accounts[0].name;
    }
    textEdit.setText(emailTemp);
    // Padding follows the text: 6dp top when filled, 0dp when empty, matching the focus listener
    // rule.
    if (TextUtils.isEmpty(emailTemp)) {
      resetPadding(layout);
    } else {
      addErrorPadding(layout);
    }
  }

  /**
   * Tablets get this fragment shown as a real dialog with no tag; other devices ask the main
   * activity to open the chat-login screen with the same arguments.
   */
  private static void showDialog(final MetaTraderBaseActivity activity, final Bundle args)
  {
    if (DisplayUtils.isTablet()) {
      final ChatLoginFragment fragment = new ChatLoginFragment();
      fragment.setArguments(args);
      fragment.show(activity.getFragmentManager(), null);
    } else {
      activity.openDialog(MainScreen.CHAT_LOGIN, args);
    }
  }

  /**
   * A null activity is ignored. The bundle always carries "registration", so getStartStep picks
   * REGISTER_START for true and LOGIN_START for false.
   */
  public static void openChat(final MetaTraderBaseActivity activity, final boolean register)
  {
    if (activity == null) {
      return;
    }
    final Bundle data = new Bundle();
    data.putBoolean("registration", register);
    showDialog(activity, data);
  }

  /**
   * Error text goes to the hint under the password while both fields only enter the error state,
   * so the message is not repeated inside the inputs.
   */
  private void showServerError(int code)
  {
    String text = getString(getAuthErrorRes(code));
    showHint(text);
    showError(loginLayout);
    showError(passwordLayout);
  }

  /**
   * Shown on the registration form; tapping it reopens the screen in login mode, then closes this
   * one.
   */
  private void setupHaveAccountLink(@NonNull Resources res)
  {
    final int color = res.getColor(R.color.mqid_text);
    final String text = getString(R.string.mql_if_have_account);
    ViewUtils.setClickableLink(redirectLink, color, text,
        new View.OnClickListener() {
          @Override
          public void onClick(View view)
          {
            openChat(getMainActivity(), false);
            closeDialog();
          }
        },
        language);
  }

  /**
   * Only an empty password produces a message; every other validator error falls through silently
   * and the login is not sent.
   */
  private void showPasswordValidationError(final PasswordValidator.Error error)
  {
    switch (error) {
      case ERR_EMPTY:
        showPasswordError(getString(R.string.password_required));
        break;
      default:
        break;
    }
  }

  private void showHint(String text)
  {
    passwordHint.setVisibility(View.VISIBLE);
    passwordHint.setText(text);
  }

  /**
   * Hides the logo when the observed field sits too low. Example: a root height of 1000 px gives a
   * 600 px threshold, so a field whose top offset is 650 px hides the logo and zeroes the title
   * padding.
   */
  private void adjustLogoVisibility(@NonNull final View passwordLayout)
  {
    try {
      final View view = getView();
      if (view == null) {
        return;
      }
      final View imageView = view.findViewById(R.id.logo);
      final int passwordTop = getOffsetTop(passwordLayout);
      final int COEFF = (int) (0.6 * view.getHeight());
      // Zero height means layout has not happened yet; returning before removal keeps the listener
      // alive for a later pass.
      if (COEFF == 0) {
        return;
      }
      if (layoutListener != null) {
        // The non-deprecated removal method only exists from Jelly Bean on, so older platforms use
        // the older name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          loginLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
          loginLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
      }
      if (passwordTop > COEFF) {
        final View title = view.findViewById(R.id.title);
        imageView.setVisibility(View.GONE);
        title.setPadding(0, 0, 0, 0);
      }
    } catch (NullPointerException e) {
      // ignore
    } catch (IllegalStateException e) {
      // ignore
    }
  }

  /**
   * Null layouts are skipped so lookups that did not find a field do not break setup.
   */
  private void setupFocusListener(@Nullable final TextInputLayout layout)
  {
    if (layout == null) {
      return;
    }
    final EditText editText = layout.getEditText();
    if (editText == null) {
      return;
    }
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View passwordView, boolean focused)
      {
        // Reads through the layout rather than the view argument; a focused or non-empty field
        // gets 6dp top padding, an unfocused empty one gets none.
        final boolean emptyInput = TextUtils.isEmpty(layout.getEditText().getText().toString());
        if (!emptyInput || focused) {
          addErrorPadding(layout);
        } else {
          resetPadding(layout);
        }
      }
    });
  }

  /**
   * Mirror of setupHaveAccountLink for the login form: the link reopens the screen in registration
   * mode and closes this one.
   */
  private void setupRegisterLink(@NonNull Resources res)
  {
    final int color = res.getColor(R.color.mqid_text);
    final String text = getString(R.string.mql_if_not_exist_account);
    ViewUtils.setClickableLink(redirectLink, color, text,
        new View.OnClickListener() {
          @Override
          public void onClick(View view)
          {
            openChat(getMainActivity(), true);
            closeDialog();
          }
        },
        language);
  }

  private void resetPadding(final TextInputLayout layout)
  {
    if (layout == null) {
      return;
    }
    // Converting 0dp always yields 0, so this clears the top padding regardless of screen density.
    layout.setPadding(0, (int) DisplayUtils.dpToPxResources(0, layout.getResources()), 0, 0);
  }

  /**
   * Colors only the first occurrence of the literal site name; 8 is that literal's length, so the
   * span covers exactly it. The whole hint, not only the colored part, opens the site.
   */
  private void setupInfoLink(@NonNull Resources resources)
  {
    if (mqlHint == null) {
      return;
    }
    final int color = resources.getColor(R.color.mqid_text);
    final String text = resources.getString(R.string.mql_info);
    final SpannableString target = new SpannableString(text);
    final int hrefStart = text.indexOf("mql5.com");
    if (hrefStart >= 0) {
      target.setSpan(new ForegroundColorSpan(color), hrefStart, hrefStart + 8,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    mqlHint.setText(target);
    mqlHint.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        openMql5Site();
      }
    });
  }

  /**
   * 6dp of top padding, converted with the layout's own resources so it matches the screen
   * density.
   */
  private void addErrorPadding(final TextInputLayout layout)
  {
    if (layout == null) {
      return;
    }
    layout.setPadding(0, (int) DisplayUtils.dpToPxResources(6, layout.getResources()), 0, 0);
  }

  /**
   * Progress appears only when the facade reports that a request started; otherwise the button
   * stays enabled with no message.
   */
  private void loginWithCredentials(final String login, final String password)
  {
    final ChatFacade chat = ChatFacade.getInstance();
    final boolean startedRequest = chat.login(login, password);
    if (startedRequest) {
      showLoginProgress();
    }
  }

  /**
   * Starts at LOGIN_START. With arguments the Facebook session is logged out first; "registration"
   * defaults to true and is checked last, so it overrides "existLogin" unless explicitly false.
   */
  private LoginStep getStartStep(Bundle arguments)
  {
    LoginStep loginStep = LoginStep.LOGIN_START;
    if (arguments != null) {
      FacebookLoginHelper.logOut();
      final boolean exist = arguments.getBoolean("existLogin", false);
      if (exist) {
        loginStep = LoginStep.REGISTER_LOGIN_EXIST;
      }
      final boolean registration = arguments.getBoolean("registration", true);
      if (registration) {
        loginStep = LoginStep.REGISTER_START;
      }
    }
    return loginStep;
  }

  private void registerAccount(final String login, final String email)
  {
    // The email is saved before sending so a later registration form can prefill it through
    // prefillEmail, even if this request fails.
    Settings.putString("email", email);
    final ChatFacade chat = ChatFacade.getInstance();
    final boolean startedRegister = chat.register(login, email);
    if (startedRegister) {
      showRegisterProgress();
    } else {
      final String error = getString(R.string.register_failed);
      // Only the text is set; the hint keeps whatever visibility it had.
      passwordHint.setText(error);
    }
  }

  private void setLoginStep(final LoginStep step)
  {
    // Stored before the view check so event handling and onStart see the new step even when no
    // view exists.
    this.loginStep = step;
    final View view = getView();
    if (view == null) {
      return;
    }
    setupTitle(getView(), step);
    setupFocusListeners(step);
    final Resources resources = view.getResources();
    language = LocaleUtils.getLocale().getLanguage();
    applyBackground(view);
    setupInfoLink(resources);
    // Resets both buttons and progress indicators so a step change never leaves a spinner running.
    hideProgress();
    switch (step) {
      case LOGIN_START:
        showLoginForm();
        break;
      case REGISTER_START:
        showRegisterForm();
        break;
      case REGISTER_LOGIN_EXIST:
        showLoginForm();
        showAlreadyHaveAccount();
        break;
      case REGISTER_SUCCESS:
        showRegistrationCompleted();
        break;
    }
  }

  /**
   * Turns the form into a pick-a-name screen after a social sign-in during registration: only the
   * login field and register button stay usable, prefilled with the name derived from the social
   * account.
   */
  private void showSocialLogin(final ChatLoginFragment.LoginProvider provider, final String login,
                               final String accountId, final String accessToken)
  {
    passwordHint.setVisibility(View.VISIBLE);
    hintDetails.setVisibility(View.GONE);
    loginMethodHint.setVisibility(View.GONE);
    redirectLink.setVisibility(View.GONE);
    passwordLayout.setVisibility(View.GONE);
    emailLayout.setVisibility(View.GONE);
    facebookLoginButton.setVisibility(View.GONE);
    googleLoginButton.setVisibility(View.GONE);
    passwordHint.setText(R.string.mql_choose_login);
    final EditText loginEdit = loginLayout.getEditText();
    if (loginEdit != null) {
      loginEdit.setText(login);
      if (!TextUtils.isEmpty(login)) {
        addErrorPadding(loginLayout);
      } else {
        resetPadding(loginLayout);
      }
    }
    // Replaces the normal register listener, so the button now registers through the chosen
    // provider with the captured account id and token instead of submitting the email form.
    registerButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        final EditText loginEdit = loginLayout.getEditText();
        if (loginEdit != null) {
          final String newLogin = loginEdit.getText().toString().trim();
          final LoginValidator.Result loginResult = new LoginValidator().validate(newLogin);
          final boolean loginValid = loginResult.valid;
          if (loginValid) {
            if (provider == LoginProvider.FACEBOOK) {
              registerFacebookUser(newLogin, accountId, accessToken);
            } else if (provider == LoginProvider.GOOGLE) {
              registerGoogleUser(newLogin, accountId, accessToken);
            }
          } else {
            // An invalid name only sets the layout's error text; nothing is sent.
            loginLayout.setError(getString(R.string.login));
          }
        }
      }
    });
  }

  /**
   * As a dialog it dismisses itself; as an embedded screen it goes back through the base class.
   */
  private void closeDialog2()
  {
    final Dialog dialog = getDialog();
    if (dialog != null) {
      dismiss();
    } else {
      handleBack();
    }
  }

  /**
   * Shows the login fields and both social buttons and hides registration parts; a previous
   * register listener remains set but its button is hidden.
   */
  private void showLoginForm()
  {
    loginLayout.setVisibility(View.VISIBLE);
    passwordLayout.setVisibility(View.VISIBLE);
    loginButton.setVisibility(View.VISIBLE);
    loginTitle.setVisibility(View.VISIBLE);
    hintDetails.setVisibility(View.VISIBLE);
    passwordHint.setVisibility(View.VISIBLE);
    googleLoginButton.setVisibility(View.VISIBLE);
    facebookLoginButton.setVisibility(View.VISIBLE);
    loginMethodHint.setVisibility(View.VISIBLE);
    registerButton.setVisibility(View.GONE);
    registerTitle.setVisibility(View.GONE);
    emailLayout.setVisibility(View.GONE);
    hintDetails.setText(R.string.mql_hint_login_req);
    passwordHint.setText(R.string.mql_hint_authorize_chat);
    final ChatFacade chat = ChatFacade.getInstance();
    final EditText loginEdit = loginLayout.getEditText();
    // Prefills the facade's current login only into an empty field, so text the user already typed
    // is kept.
    if (loginEdit != null && TextUtils.isEmpty(loginEdit.getText().toString())) {
      final String login = chat.getCurrentLogin();
      if (!TextUtils.isEmpty(login)) {
        loginEdit.setText(login);
      }
    }
    final View view = getView();
    if (view != null) {
      setupRegisterLink(view.getResources());
    }
    // Social buttons are reconfigured on every form switch, which also rebuilds the Google client.
    setupFacebookButton();
    setupGoogleButton();
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        onLoginClicked();
      }
    });
  }

  private void onLoginClicked()
  {
    attemptLogin();
  }

  /**
   * Keeps the login typed during registration and moves the keyboard to the password field; with
   * an empty login only the hint changes.
   */
  private void showAlreadyHaveAccount()
  {
    final EditText loginEdit = loginLayout.getEditText();
    if (loginEdit != null) {
      final String login = loginEdit.getText().toString();
      if (!TextUtils.isEmpty(login)) {
        loginEdit.setText(login);
        final EditText passwordEdit = passwordLayout.getEditText();
        if (passwordEdit != null) {
          ViewUtils.showKeyboard(getMainActivity(), passwordEdit);
        }
      }
    }
    passwordHint.setVisibility(View.VISIBLE);
    passwordHint.setText(R.string.mql_login_already_have);
  }

  private void openMql5Site()
  {
    final String mql5Url = "https://www.mql5.com";
    // A device with no browser throws ActivityNotFoundException, which is swallowed so the tap
    // just does nothing.
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mql5Url)));
    } catch (ActivityNotFoundException e) {
    }
  }

  /**
   * Registration needs login and email only, so the password field is hidden and the email is
   * prefilled from settings or the device account.
   */
  private void showRegisterForm()
  {
    loginLayout.setVisibility(View.VISIBLE);
    emailLayout.setVisibility(View.VISIBLE);
    registerTitle.setVisibility(View.VISIBLE);
    redirectLink.setVisibility(View.VISIBLE);
    loginTitle.setVisibility(View.INVISIBLE);
    passwordLayout.setVisibility(View.GONE);
    prefillEmail(emailLayout, Settings.getString("email", null));
    passwordHint.setText(R.string.mql_password_disclaimer);
    final View view = getView();
    if (view != null) {
      setupHaveAccountLink(view.getResources());
    }
    setupFacebookButton();
    setupGoogleButton();
    // The login field is cleared each time the registration form is shown.
    if (loginLayout != null && loginLayout.getEditText() != null) {
      loginLayout.getEditText().setText(null);
    }
    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        onRegisterClicked();
      }
    });
  }

  private void onRegisterClicked()
  {
    attemptRegister();
  }

  /**
   * Switches to the login form first so that the dialog's sign-in button can focus the password
   * field that is now visible.
   */
  private void showRegistrationCompleted()
  {
    final View view = getView();
    if (view == null) {
      return;
    }
    final Context context = view.getContext();
    if (context == null) {
      return;
    }
    showLoginForm();
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(context, R.style.ThemeMQLLogin_RegCompleteDialog);
    builder.setTitle(R.string.mql_registration_completed_title);
    builder.setMessage(getString(R.string.mql_registration_completed));
    builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
        final EditText editText = passwordLayout.getEditText();
        if (editText != null) {
          ViewUtils.showKeyboard(getMainActivity(), editText);
        }
      }
    });
    builder.show();
  }

  public static String toAccountName(final String email)
  {
    if (email == null) {
      return null;
    }
    int dot = email.length() - 1;
    while (dot >= 0) {
      if (email.charAt(dot) == '.') {
        break;
      }
      dot--;
    }
    if (dot < 0) {
      dot = 0;
    }
    return email.substring(0, dot).replace(".", "-").replace("@", "-");
  }

  private void styleFacebookButton(final LoginButton button)
  {
    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
    params.gravity = Gravity.LEFT;
    loginButton.setLayoutParams(params);
    loginButton.setPadding(0, 0, 0, 0);
    facebookLoginButton.setCompoundDrawablePadding(0);
  }

  /**
   * Sets the wide, light variant, then adds 22dp of left padding to each text child, converted
   * with the display density.
   */
  private void styleGoogleButton(final SignInButton button)
  {
    button.setSize(SignInButton.SIZE_WIDE);
    button.setColorScheme(SignInButton.COLOR_LIGHT);
    for (int i = 0; i < button.getChildCount(); i++) {
      final View v = button.getChildAt(i);
      if (v instanceof TextView) {
        final TextView tv = (TextView) v;
        final float density = v.getContext().getResources().getDisplayMetrics().density;
        tv.setPadding((int) (22 * density), 0, 0, 0);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
      }
    }
  }

  /**
   * Restores black input text, which showEmailError may have recolored, and leaves the error
   * state.
   */
  private void clearError(final TextInputLayout field)
  {
    final EditText editText = field.getEditText();
    if (editText != null) {
      editText.setTextColor(getResources().getColor(android.R.color.black));
      field.setErrorEnabled(false);
      field.setError("");
    }
  }

  /**
   * A single space turns on the error state without visible error text; messages are shown in the
   * separate hint views instead.
   */
  private void showError(final TextInputLayout field)
  {
    field.setErrorEnabled(true);
    field.setError(" ");
  }

  private int getErrorColor()
  {
    return getResources().getColor(R.color.mql_valid_edit_error);
  }

  /**
   * The click is ignored until the Facebook helper exists; getSocialController creates it during
   * setupFacebookButton.
   */
  private View.OnClickListener createLoginClickListener()
  {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        if (controller == null) {
          return;
        }
        controller.startLogin();
      }
    };
  }

  /**
   * Adds each ancestor's top offset until the parent is the root, giving the view's top relative
   * to the root.
   */
  private int getOffsetTop(@NonNull View view)
  {
    if (view.getParent() == view.getRootView()) {
      return view.getTop();
    } else {
      return view.getTop() + getOffsetTop((View) view.getParent());
    }
  }

  /**
   * Requires a non-empty ID token from the account; without it nothing happens, and an
   * ApiException is only logged with its status code.
   */
  private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask)
  {
    try {
      GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
      String login = null;
      String googleAccount = null;
      String idToken = null;
      boolean account = false;
      if (acct != null) {
        idToken = acct.getIdToken();
        googleAccount = acct.getEmail();
        // The chat name is derived from the Google email through toAccountName.
        login = toAccountName(googleAccount);
        account = !TextUtils.isEmpty(idToken);
      }
      if (account) {
        onGoogleAccount(login, googleAccount, idToken);
      }
    } catch (ApiException e) {
      Journal.add("Chat", "Google auth failed code=" + e.getStatusCode());
    }
  }

  private void clearPasswordError()
  {
    passwordLayout.setErrorEnabled(false);
    passwordLayout.setError("");
  }

  /**
   * Reapplied on each step change.
   */
  private void applyBackground(View view)
  {
    view.setBackground(view.getResources().getDrawable(R.drawable.login_background));
  }

  /**
   * On phones the dialog title bar is hidden; the back button closes through closeDialog2 in both
   * modes.
   */
  private void setupTitle(final View view, final LoginStep step)
  {
    final TextView titleView = view.findViewById(R.id.title);
    final View dialogTitle = view.findViewById(R.id.dialog_title);
    final View backButton = view.findViewById(R.id.back_button);
    if (dialogTitle != null && !DisplayUtils.isTablet()) {
      dialogTitle.setVisibility(View.GONE);
    }
    if (backButton != null) {
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
          closeDialog2();
        }
      });
    }
    // Both title groups call setTitleResource rather than writing titleView itself; titleView only
    // gates whether it runs.
    if (titleView != null) {
      switch (step) {
        case REGISTER_START:
        case REGISTER_SOCIAL_CHOOSE_LOGIN:
          setTitleResource(R.string.mql_registration_title);
          break;
        case REGISTER_SUCCESS:
        case LOGIN_START:
        case REGISTER_LOGIN_EXIST:
          setTitleResource(R.string.mql_authorize);
          break;
      }
    }
  }

  /**
   * All three fields get listeners whatever the step; the parameter is not read.
   */
  private void setupFocusListeners(LoginStep step)
  {
    setupFocusListener(loginLayout);
    setupFocusListener(passwordLayout);
    setupFocusListener(emailLayout);
  }

  private void setupFacebookButton()
  {
    styleFacebookButton(facebookLoginButton);
    facebookLoginButton.setOnClickListener(createLoginClickListener());
    // The button is also bound to the helper, which receives forwarded activity results from
    // onActivityResult.
    getSocialController().bindButton(facebookLoginButton);
  }

  private void setupGoogleButton()
  {
    final GoogleSignInOptions.Builder gsoBuilder =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
    // The ID token request is what makes getIdToken non-null later; handleGoogleSignIn drops
    // accounts without one.
    gsoBuilder.requestIdToken(getString(R.string.google_client_id))
        .requestEmail();
    GoogleSignInOptions gso = gsoBuilder.build();
    // Build a sign-in client with the options specified by gso.
    Activity activity = getMainActivity();
    googleSignInClient = GoogleSignIn.getClient(activity, gso);
    // Signs out the previously cached Google account so the next sign-in intent is not silently
    // reused.
    googleSignInClient.signOut();
    styleGoogleButton(googleLoginButton);
    googleLoginButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
      }
    });
  }

  /**
   * Phones only: tablets never register the listener, so the logo stays visible there.
   */
  private void setupLayoutListener()
  {
    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout()
      {
        // The lowest visible field is observed: email on the registration form, password
        // otherwise.
        final TextInputLayout passwordObserved = loginStep == LoginStep.REGISTER_START ?
            emailLayout : passwordLayout;
        adjustLogoVisibility(passwordObserved);
      }
    };
    if (!DisplayUtils.isTablet()) {
      loginLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
  }

  private void loginFacebook(final String login, final String fbId, final String accessToken)
  {
    showLoginProgress();
    final ChatFacade chat = ChatFacade.getInstance();
    chat.authFacebook(login, fbId, accessToken);
  }

  private void loginGoogle(final String login, final String id, final String idToken)
  {
    showLoginProgress();
    final ChatFacade chat = ChatFacade.getInstance();
    chat.authGoogle(login, id, idToken);
  }

  /**
   * Entry point for a completed Google sign-in; Facebook arrives through onLogin.
   */
  private void onGoogleAccount(final String login, final String accountId, final String accessToken)
  {
    handleSocialAccount(LoginProvider.GOOGLE, login, accountId, accessToken);
  }

  /**
   * During registration the user first picks a chat name; in every other step the token is sent
   * straight to authentication through the provider's call.
   */
  private void handleSocialAccount(final ChatLoginFragment.LoginProvider provider,
                                   final String login, final String accountId, final String accessToken)
  {
    if (loginStep == LoginStep.REGISTER_START) {
      showSocialLogin(provider, login, accountId, accessToken);
    } else {
      if (provider == LoginProvider.FACEBOOK) {
        loginFacebook(login, accountId, accessToken);
      } else {
        loginGoogle(login, accountId, accessToken);
      }
    }
  }

  /**
   * Colors the email text in the error color and focuses it; clearError restores black.
   */
  public void showEmailError(final String error)
  {
    showError(emailLayout);
    passwordHint.setText(error);
    final EditText emailEdit = emailLayout.getEditText();
    if (emailEdit != null) {
      emailEdit.setTextColor(getErrorColor());
      emailEdit.requestFocus();
    }
  }

  public void showLoginError(final String error)
  {
    hintDetails.setVisibility(View.VISIBLE);
    hintDetails.setText(error);
    showError(loginLayout);
    final EditText editText = loginLayout.getEditText();
    if (editText != null) {
      editText.requestFocus();
    }
  }

  public void showPasswordError(final String error)
  {
    passwordHint.setText(error);
    showError(passwordLayout);
    final EditText editText = passwordLayout.getEditText();
    if (editText != null) {
      editText.requestFocus();
    }
  }

  /**
   * Hides the login title while the progress indicator is shown in its place and blocks repeat
   * taps; hideLoginProgress reverses all three.
   */
  public void showLoginProgress()
  {
    loginButton.setEnabled(false);
    loginTitle.setVisibility(View.INVISIBLE);
    loginProgress.setVisibility(View.VISIBLE);
  }

  public void showRegisterProgress()
  {
    registerButton.setEnabled(false);
    registerTitle.setVisibility(View.INVISIBLE);
    registerProgress.setVisibility(View.VISIBLE);
  }

  /**
   * Facebook helper callback; it takes the same path as Google through handleSocialAccount.
   */
  @Override
  public void onLogin(String login, String accountId, String accessToken)
  {
    handleSocialAccount(LoginProvider.FACEBOOK, login, accountId, accessToken);
  }

  @Override
  protected void onDismissRequested()
  {
    closeDialog2();
  }

  /**
   * Lazily creates one helper bound to this fragment as both owner and callback, and reuses it
   * afterwards.
   */
  public FacebookLoginHelper getSocialController()
  {
    if (controller == null) {
      controller = new FacebookLoginHelper(this, this);
    }
    return controller;
  }

  public void hideProgress()
  {
    hideLoginProgress();
    hideRegisterProgress();
  }

  public void hideLoginProgress()
  {
    loginButton.setEnabled(true);
    loginTitle.setVisibility(View.VISIBLE);
    loginProgress.setVisibility(View.INVISIBLE);
  }

  public void hideRegisterProgress()
  {
    registerButton.setEnabled(true);
    registerTitle.setVisibility(View.VISIBLE);
    registerProgress.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Results are split by request code; super runs last in both cases.
    if (requestCode == RC_SIGN_IN) {
      final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      handleGoogleSignIn(task);
    } else {
      getSocialController().forwardActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Only in dialog mode: the window feature has to be requested before content is added, and the
    // transparent window background lets the layout's own background show.
    final Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      final Window window = dialog.getWindow();
      if (window != null) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }
    }
    return inflater.inflate(R.layout.fragment_chat_login, container, false);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Ends any Facebook sign-in still in progress; this may create the helper if none was made.
    getSocialController().stopLogin();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The title is set from the stored step because setLoginStep may have run before the title
    // could be shown.
    setBarStyle(R.color.nav_bar_mql, R.color.nav_bar_mql);
    if (loginStep == LoginStep.REGISTER_START) {
      setTitleResource(R.string.mql_registration_title);
    } else {
      setTitleResource(R.string.mql_authorize);
    }
    updateMainActivity();
    // Events arrive only while started; onStop removes the listener and saves the facade's caches.
    Publisher.subscribe((short) 4001, publisherListener);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    Publisher.unsubscribe((short) 4001, publisherListener);
    final ChatFacade chat = ChatFacade.getInstance();
    chat.saveCaches();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Every view field is looked up before setLoginStep, which uses them without null checks.
    loginButton = view.findViewById(R.id.login_button);
    loginTitle = view.findViewById(R.id.login_title);
    registerTitle = view.findViewById(R.id.register_title);
    facebookLoginButton = view.findViewById(R.id.fb_login_button);
    googleLoginButton = view.findViewById(R.id.google_login_button);
    registerButton = view.findViewById(R.id.register_button);
    mqlHint = view.findViewById(R.id.mql_hint);
    hintDetails = view.findViewById(R.id.hint_details_login);
    passwordHint = view.findViewById(R.id.password_hint);
    loginMethodHint = view.findViewById(R.id.mql_login_method_or_hint);
    redirectLink = view.findViewById(R.id.mql_auth_reg_redirect_link);
    loginLayout = view.findViewById(R.id.login);
    emailLayout = view.findViewById(R.id.email);
    passwordLayout = view.findViewById(R.id.password);
    loginProgress = view.findViewById(R.id.login_progress);
    registerProgress = view.findViewById(R.id.register_progress);
    final LoginStep step = getStartStep(getArguments());
    setLoginStep(step);
    // Added after the first step is applied so the observed field matches the starting form.
    setupLayoutListener();
  }

  /**
   * Handles chat event.
   *
   * @param code event code
   * @param data response error code
   */
  public void handleEvent(final int code, final int data)
  {
    // Fixed codes are tested in order: 4 switches to the existing-login step, 5 to registration
    // complete, and 1, 2 or 6 count as a successful login whose tracking call depends on which
    // one.
    final boolean loginExist = code == 4;
    final boolean registerSuccess = code == 5;
    final boolean mqlLoginSuccess = code == 1;
    final boolean facebookLoginSuccess = code == 2;
    final boolean googleLoginSuccess = code == 6;
    final boolean loginSuccess = mqlLoginSuccess || facebookLoginSuccess || googleLoginSuccess;
    if (loginExist) {
      setLoginStep(LoginStep.REGISTER_LOGIN_EXIST);
    } else if (registerSuccess) {
      Api.trackCommunityRegister();
      setLoginStep(LoginStep.REGISTER_SUCCESS);
    } else if (loginSuccess) {
      // The password is cleared after a successful login so it is not left in the field.
      if (passwordLayout != null && passwordLayout.getEditText() != null) {
        passwordLayout.getEditText().setText(null);
      }
      if (facebookLoginSuccess) {
        Api.trackCommunityRegisterFacebook();
      } else if (googleLoginSuccess) {
        Api.trackCommunityRegisterGoogle();
      } else {
        Api.trackCommunityLogin();
      }
      final MetaTraderBaseActivity activity = getMainActivity();
      // Opens the chat list and, in dialog mode, also closes this dialog.
      activity.openDialog(MainScreen.CHAT_DIALOGS, null);
      // On a tablet the sign-in is a dialog over the chats: it closes.
      if (getDialog() != null) {
        dismiss();
      }
    } else if (loginStep == LoginStep.REGISTER_SOCIAL_CHOOSE_LOGIN) {
      openChat(getMainActivity(), true);
    } else if (data == -5) {
      MetaTraderBaseActivity.showOldClientDialog(getActivity());
    } else {
      // A non-negative server code logs out of Facebook, then shows the mapped message under the
      // password.
      if (data >= 0) {
        FacebookLoginHelper.logOut();
        showServerError(data);
        passwordLayout.requestFocus();
      }
    }
  }

  /**
   * 401 maps to the invalid-password text, 402 and 403 to the ban text, and any other code to the
   * generic failure text.
   */
  private int getAuthErrorRes(int code)
  {
    switch (code) {
      case 401:
        return R.string.auth_invalid_password;
      case 402:
      case 403:
        return R.string.auth_ban;
    }
    return R.string.auth_failed;
  }

  private enum LoginProvider
  {
    GOOGLE,
    FACEBOOK
  }

  /**
   * Form states that select visibility, titles and event handling; REGISTER_SOCIAL_CHOOSE_LOGIN is
   * read by setupTitle and handleEvent.
   */
  private enum LoginStep
  {
    LOGIN_START,
    REGISTER_START,
    REGISTER_SUCCESS,
    REGISTER_SOCIAL_CHOOSE_LOGIN,
    REGISTER_LOGIN_EXIST
  }
}
