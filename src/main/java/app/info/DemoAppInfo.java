package app.info;

/** The demo build: Professional features against the demo SIP server with sample credentials. */
public final class DemoAppInfo extends AppInfo {

    DemoAppInfo() {
        super("ProfessionalDemo");
    }
}
