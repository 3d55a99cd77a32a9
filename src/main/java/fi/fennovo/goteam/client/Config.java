package fi.fennovo.goteam.client;

public class Config {

	// Skip all switches which are not compatible with this client version.
	public static final boolean DEBUG_IGNORE_VERSIONS = false;

	public static final boolean DEBUG_CLEAR_KEY_DATABASE_ON_START = false;

	/**
	 * Also switches AndroidUtilsLib task logging on or off in App.onCreate.
	 */
	public static final boolean DEBUG = false;

	// Client version used by server
	public static final String CLIENT_VERSION = "3.3.2";

	/**
	 * SharedPreferences file name. App also keeps its one-time cleanup flag here.
	 */
	public static final String PREFERENCES = "goteam.prefs";

	/**
	 * Tag for every Log call in the app and the default tag for AndroidUtilsLib task logging.
	 */
	public static final String LOG_TAG = "GoTeam";

	public static final String SERVER_USERNAME = "client";
	public static final String SERVER_PASSWORD = "SERVER_PASSWORD_PLACEHOLDER";
	public static final String SERVER_VERSION_MIN = "1.9.5";

	// Number of location coordinates used to determine about of movement
	public static final int DISTANCE_COORDINATE_SAMPLE_SIZE = 5;

	// Draw accuracy part in map drawer
	public static final boolean DRAW_ACCURACY_DEFAULT = true;

	// Hook to change behavior of GoTeam to handle session ending
	public static final String APP_OPEN_URL = "goteam://";

	/** All photos are saved here */
	public static final String PHOTO_FOLDER = "GoTeam";

	/** Image width in task answers */
	public static final int TASK_ANSWER_IMAGE_WIDTH = 640;

	/** Image jpg quality in task answers */
	public static final int TASK_ANSWER_IMAGE_QUALITY = 80;

	/** In order to test with better emulator/simulated location coordinates */
	public static final double FAKE_LOCATION_RANDOMIZATION_METERS = 2.5;

    /** Location for the server instances where GoTeam client connects */
    public static final String MASTER_INFO_FILE = System.getProperty("goteam.masterInfoUrl", "http://cloud.example/activityServerInfo/2.json");

    /** Base of the video API (vid.me) */
    public static final String VIDEO_API_URL = System.getProperty("goteam.videoApiUrl", "https://api.vid.me");
}
