package miui.cloud;

/**
 * Stand-in for the platform framework's cloud constants (miui.cloud.CloudManager), which no
 * registry serves. The account API is a sign-in service that is not rebuilt; its base points at
 * a reserved example host, which answers nothing.
 */
public class CloudManager {
    public static final String URL_ACOUNT_API_BASE_SECURE = "https://account.service.example/pass";
}
