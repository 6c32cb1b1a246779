package unnamed;

/**
 * Where the REST API is. baseUrl is a setting: the system property milatro.api.baseUrl, else
 * whatever the app assigns.
 */
public final class ApiConfig {
    private static final ApiConfig instance = new ApiConfig();

    public String baseUrl = System.getProperty("milatro.api.baseUrl", "http://127.0.0.1:8080");

    public static ApiConfig getInstance() {
        return instance;
    }
}
