package app.core;

/** The start-up step the splash screen routes to (intent extra "step_key"); StartupViewModel switches on the order. */
public enum WizardStep {
    EULA,
    PERMISSIONS,
    CONFIGURATION_WIZARD,
    CONFIGURATION_WIZARD_BY_PROVISIONING,
    CONNECTION_WIZARD,
    SELF_REGISTRATION,
    TEST_USER_DATA,
    LICENSE_ACTIVATION,
    SET_PIN,
    SEED,
    MAIN_ACTIVITY
}
