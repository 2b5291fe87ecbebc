package com.garrinia.auth;

/**
 * Resource identifiers for the evacuation safety application.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_password_hide = 2131165367;
        public static int ic_password_show = 2131165368;
        public static int brand_exit = 2131165309;
        public static int app_logo = 2131165303;
        public static int ic_zap = 2131165370;
        public static int bg_logo_gradient = 2131165308;
        public static int btn_secondary = 2131165320;
        public static int btn_primary = 2131165315;
        public static int btn_danger = 2131165314;
        public static int bg_glass_panel = 2131165306;
        public static int bg_input_field = 2131165307;

        private drawable() {
        }
    }

    public static final class id {
        public static int resultTitle = 2131231161;
        public static int resultCard = 2131231160;
        public static int readRouterButton = 2131231150;
        public static int scanStatusText = 2131231179;
        public static int connectionButton = 2131230872;
        public static int loadingProgress = 2131231009;
        public static int networkStateText = 2131231084;
        public static int roleSpinner = 2131231167;
        public static int scanCard = 2131231178;
        public static int networkStateBanner = 2131231083;
        public static int demoLoginFields = 2131230896;
        public static int serverUrlInput = 2131231199;
        public static int studentVerifiedText = 2131231237;
        public static int roomNameText = 2131231168;
        public static int routerStatus = 2131231171;
        public static int peerNameText = 2131231128;
        public static int loginButton = 2131231010;
        public static int btnLogout = 2131230829;
        public static int googleLoginButton = 2131230965;
        public static int studentPhotoFrame = 2131231236;
        public static int connectionStatus = 2131230873;
        public static int testConnectionButton = 2131231259;
        public static int biometricsCard = 2131230821;
        public static int companionCard = 2131230869;
        public static int llStudentList = 2131231008;
        public static int peersCampusId = 2131231132;
        public static int idLabel = 2131230982;
        public static int saveConnectionButton = 2131231173;
        public static int distressButton = 2131230913;
        public static int requestFaceStatus = 2131231159;
        public static int peersStatus = 2131231137;
        public static int emailInput = 2131230931;
        public static int faceStatusText = 2131230942;
        public static int brandTitle = 2131230828;
        public static int actionText = 2131230770;
        public static int arrivalStatusText = 2131230804;
        public static int assemblyButton = 2131230806;
        public static int automaticCampusButton = 2131230812;
        public static int backButton = 2131230813;
        public static int backToDashboardButton = 2131230814;
        public static int backToLoginButton = 2131230815;
        public static int btnRefreshLocation = 2131230830;
        public static int buildingMap = 2131230831;
        public static int captureFaceButton = 2131230836;
        public static int capturePeerFaceButton = 2131230837;
        public static int changePasswordButton = 2131230847;
        public static int checkInButton = 2131230848;
        public static int checkinLocationPermissionButton = 2131230851;
        public static int checkinPeerButton = 2131230852;
        public static int checkpointBack = 2131230853;
        public static int checkpointDrill = 2131230854;
        public static int checkpointFind = 2131230855;
        public static int checkpointPicker = 2131230856;
        public static int checkpointRows = 2131230857;
        public static int checkpointStatus = 2131230858;
        public static int checkpointStudentId = 2131230859;
        public static int checkpointUpload = 2131230860;
        public static int copyRouterButton = 2131230881;
        public static int detailsText = 2131230903;
        public static int detectArrivalButton = 2131230904;
        public static int emulatorAddressButton = 2131230933;
        public static int errorText = 2131230938;
        public static int floorText = 2131230956;
        public static int goToRegisterButton = 2131230963;
        public static int idInput = 2131230981;
        public static int logoutButton = 2131231011;
        public static int manualArrivalButton = 2131231013;
        public static int manualCard = 2131231014;
        public static int nameInput = 2131231074;
        public static int navigationButton = 2131231075;
        public static int passwordInput = 2131231122;
        public static int passwordToggle = 2131231123;
        public static int peerStudentIdInput = 2131231129;
        public static int peersBack = 2131231130;
        public static int peersButton = 2131231131;
        public static int peersDrill = 2131231133;
        public static int peersPicker = 2131231134;
        public static int peersRows = 2131231135;
        public static int peersSelfCheckin = 2131231136;
        public static int photoContainer = 2131231139;
        public static int photoStatusText = 2131231140;
        public static int radarSweep = 2131231147;
        public static int recoveryButton = 2131231151;
        public static int regProgress = 2131231153;
        public static int registerButton = 2131231154;
        public static int registerPhotoButton = 2131231155;
        public static int registrationHelp = 2131231156;
        public static int removePhotoButton = 2131231157;
        public static int roomSpinner = 2131231169;
        public static int settingsBackButton = 2131231200;
        public static int submitManualButton = 2131231239;
        public static int teacherCheckpointButton = 2131231256;
        public static int teacherConnectionButton = 2131231257;
        public static int teacherMapButton = 2131231258;
        public static int titleText = 2131231279;
        public static int triggerScanButton = 2131231293;
        public static int tvCurrentRoom = 2131231294;
        public static int tvTeacherName = 2131231295;
        public static int verifyPeerButton = 2131231301;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_dashboard = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_peer_report = 2131427361;
        public static int activity_connection = 2131427357;
        public static int activity_checkin = 2131427356;
        public static int activity_navigation = 2131427360;
        public static int activity_presence = 2131427362;
        public static int activity_register = 2131427363;
        public static int activity_teacher_checkpoint = 2131427364;
        public static int activity_teacher_dashboard = 2131427365;

        private layout() {
        }
    }

    public static final class string {
        public static int checkpoint_bad_id = 2131624024;
        public static int checkpoint_pending = 2131624034;
        public static int checkpoint_saved = 2131624036;
        public static int peers_help = 2131624246;
        public static int dashboard_text_identity_photo = 2131624095;
        public static int checkin_hint_classmate_student_id = 2131623997;
        public static int peers_submitting = 2131624255;
        public static int login_text_ready_when_it_matters = 2131624122;
        public static int dashboard_text_evacuation_plan = 2131624092;
        public static int checkin_text_back_to_dashboard = 2131624006;
        public static int checkin_text_waiting_for_arrival_verification = 2131624023;
        public static int dashboard_text_explore_your_building_and_follow_floor_by_floor_directi = 2131624093;
        public static int peers_title = 2131624256;
        public static int campus_checkpoint_ready = 2131623984;
        public static int peers_select = 2131624253;
        public static int dashboard_text_know_your_route = 2131624096;
        public static int checkin_text_attempts_remaining_3 = 2131624005;
        public static int password_current = 2131624233;
        public static int checkpoint_confirm = 2131624025;
        public static int checkpoint_title = 2131624039;
        public static int registration_id_format = 2131624284;
        public static int peers_pending_marshal = 2131624249;
        public static int login_content_escription_show_or_hide_password = 2131624112;
        public static int checkin_text_01_confirm_arrival = 2131624001;
        public static int checkpoint_upload = 2131624041;
        public static int registration_submitted = 2131624285;
        public static int checkpoint_verified = 2131624043;
        public static int app_name = 2131623966;
        public static int checkin_text_send_an_alert_to_the_safety_team_if_you_need_assistance = 2131624019;
        public static int connection_text_use_the_same_backend_as_the_web_application_your_saved = 2131624083;
        public static int login_text_sign_in = 2131624123;
        public static int register_text_return_to_login = 2131624278;
        public static int connection_text_android_emulator_http_10_0_2_2_5000_physical_phone_use = 2131624073;
        public static int registration_help = 2131624283;
        public static int checkpoint_invalid_file = 2131624028;
        public static int dashboard_remove_photo = 2131624086;
        public static int peers_id = 2131624247;
        public static int dashboard_content_escription_registered_identity_photo = 2131624085;
        public static int checkpoint_student_id = 2131624038;
        public static int registration_failed = 2131624282;
        public static int register_text_student_or_employee_id = 2131624280;
        public static int peers_sent = 2131624254;
        public static int password_changed = 2131624231;
        public static int connection_text_test_connection = 2131624081;
        public static int peers_confirm = 2131624244;
        public static int dashboard_text_check_in_after_reaching_the_designated_assembly_area = 2131624089;
        public static int register_text_full_name = 2131624276;
        public static int checkpoint_not_found = 2131624032;
        public static int password_change = 2131624230;
        public static int peers_reported_point = 2131624252;
        public static int checkpoint_safe = 2131624035;
        public static int checkin_text_complete_check_in_when_you_have_reached_the_designated_as = 2131624009;
        public static int dashboard_text_connection_settings = 2131624091;
        public static int checkin_text_assembly_accountability = 2131624003;
        public static int checkin_self_ready = 2131623999;
        public static int navigation_text_garrinia_building_map = 2131624228;
        public static int login_text_password = 2131624121;
        public static int register_hint_username_student_cit_edu_or_cit_edu = 2131624272;
        public static int connection_text_changing_servers_signs_you_out_so_your_session_stays_w = 2131624075;
        public static int checkin_text_open_camera = 2131624016;
        public static int navigation_text_back = 2131624227;
        public static int dashboard_text_follow_campus_marshals_and_posted_exit_signs = 2131624094;
        public static int connection_text_server_address = 2131624079;
        public static int checkpoint_file_help = 2131624026;
        public static int teacher_dashboard_text_scan_classroom_wi_fi = 2131624297;
        public static int peers_report = 2131624251;
        public static int register_campus_id = 2131624268;
        public static int password_confirm = 2131624232;
        public static int peers_unavailable = 2131624257;
        public static int peers_camera = 2131624243;
        public static int peers_id_mismatch = 2131624248;
        public static int campus_checkpoint_submitting = 2131623987;
        public static int dashboard_text_student_portal = 2131624101;
        public static int checkin_text_let_your_team_know = 2131624014;
        public static int dashboard_text_register_photo = 2131624099;
        public static int password_length = 2131624235;
        public static int login_hint_name_student_cit_edu = 2131624115;
        public static int register_hint_e_g_maria_santos = 2131624270;
        public static int login_hide_password = 2131624113;
        public static int dashboard_text_assembly_accountability = 2131624087;
        public static int checkpoint_find = 2131624027;
        public static int login_text_campus_safety = 2131624117;
        public static int teacher_dashboard_text_classroom_roster = 2131624294;
        public static int checkin_text_open_camera_for_classmate = 2131624017;
        public static int checkpoint_mark_safe = 2131624029;
        public static int connection_text_save_connection = 2131624078;
        public static int checkpoint_my_class = 2131624030;
        public static int teacher_dashboard_text_classroom_location = 2131624293;
        public static int checkin_text_verify_classmate = 2131624022;
        public static int peers_point = 2131624250;
        public static int login_text_forgot_password = 2131624119;
        public static int checkin_campus_loading = 2131623993;
        public static int connection_text_server_connection = 2131624080;
        public static int checkin_face_unavailable = 2131623996;
        public static int peers_empty = 2131624245;
        public static int login_text_unable_to_sign_in = 2131624125;
        public static int checkpoint_others = 2131624033;
        public static int checkin_face_enroll = 2131623995;
        public static int checkpoint_select = 2131624037;
        public static int presence_text_back_to_dashboard = 2131624259;
        public static int checkpoint_unavailable = 2131624040;
        public static int connection_hint_http_10_0_2_2_5000 = 2131624067;
        public static int checkin_face_camera = 2131623994;
        public static int password_failed = 2131624234;
        public static int checkin_text_confirm_arrival_manually = 2131624010;
        public static int campus_checkpoint_staff_checkin = 2131623986;
        public static int login_hint_enter_your_password = 2131624114;
        public static int teacher_dashboard_text_location_not_yet_detected = 2131624295;
        public static int campus_checkpoint_request = 2131623985;
        public static int register_text_create_account = 2131624274;
        public static int register_hint = 2131624269;
        public static int campus_register = 2131623989;
        public static int register_text_institutional_email = 2131624277;
        public static int connection_text_use_emulator_address = 2131624082;
        public static int password_new = 2131624237;
        public static int login_text_welcome_back = 2131624126;
        public static int campus_checkpoint_confirmed = 2131623982;
        public static int dashboard_text_confirm_you_are_safe = 2131624090;
        public static int checkin_text_use_the_camera_to_capture_your_identity_photo = 2131624021;
        public static int connection_text_connection_has_not_been_tested = 2131624077;
        public static int presence_text_location_verified = 2131624262;
        public static int connection_read_router = 2131624068;
        public static int connection_floor_wifi = 2131624066;
        public static int teacher_dashboard_text_welcome = 2131624299;
        public static int register_text_select_profile_role = 2131624279;
        public static int presence_text_classroom_localization = 2131624260;
        public static int login_text_create_an_institutional_account = 2131624118;
        public static int password_mismatch = 2131624236;
        public static int campus_checkpoint_waiting = 2131623988;
        public static int checkin_text_student_identity = 2131624020;
        public static int campus_checkpoint_allow_location = 2131623981;
        public static int campus_checkpoint_detected = 2131623983;
        public static int checkin_self = 2131623998;
        public static int checkin_self_wifi = 2131624000;
        public static int checkin_text_02_identity_verification = 2131624002;
        public static int checkin_text_assist_a_classmate = 2131624004;
        public static int checkin_text_check_assembly_arrival = 2131624007;
        public static int checkin_text_checking_connection = 2131624008;
        public static int checkin_text_enter_an_id_to_verify = 2131624011;
        public static int checkin_text_evacuation_management = 2131624012;
        public static int checkin_text_help_a_classmate_complete_assembly_check_in = 2131624013;
        public static int checkin_text_need_help = 2131624015;
        public static int checkin_text_request_assistance = 2131624018;
        public static int checkpoint_no_drill = 2131624031;
        public static int checkpoint_uploaded = 2131624042;
        public static int checkpoint_verify = 2131624044;
        public static int connection_automatic_enabled = 2131624064;
        public static int connection_copy_router = 2131624065;
        public static int connection_router_copied = 2131624069;
        public static int connection_router_help = 2131624070;
        public static int connection_router_permission = 2131624071;
        public static int connection_router_unavailable = 2131624072;
        public static int connection_text_back = 2131624074;
        public static int connection_text_connect_your_campus = 2131624076;
        public static int connection_use_automatic = 2131624084;
        public static int dashboard_text_assembly_check_in = 2131624088;
        public static int dashboard_text_open_building_map = 2131624097;
        public static int dashboard_text_photo_status = 2131624098;
        public static int dashboard_text_sign_out = 2131624100;
        public static int dashboard_text_your_campus_evacuation_companion = 2131624102;
        public static int dashboard_text_your_safety_in_view = 2131624103;
        public static int login_show_password = 2131624116;
        public static int login_text_institutional_email = 2131624120;
        public static int login_text_sign_in_to_access_your_building_plan_evacuation_route_and_a = 2131624124;
        public static int navigation_text_need_assistance = 2131624229;
        public static int presence_text_automatic_pre_drill_baseline_mapping = 2131624258;
        public static int presence_text_floor_4_building_college_of_computer_studies = 2131624261;
        public static int presence_text_log_manual_origin = 2131624263;
        public static int presence_text_room_401_cs_lab_1 = 2131624264;
        public static int presence_text_scanning_local_ap_networks = 2131624265;
        public static int presence_text_triangulation_fallback_override = 2131624266;
        public static int presence_text_trigger_localization = 2131624267;
        public static int register_hint_e_g_usr_006 = 2131624271;
        public static int register_text_campus_evacuation = 2131624273;
        public static int register_text_create_password = 2131624275;
        public static int register_text_submit_registration = 2131624281;
        public static int teacher_dashboard_text_open_building_map = 2131624296;
        public static int teacher_dashboard_text_teacher_portal = 2131624298;
        public static int teacher_dashboard_text_your_classroom_accounted_for = 2131624300;

        private string() {
        }
    }

    public static final class style {
        public static int Evac_Label = 2131689768;
        public static int Evac_HeaderLabel = 2131689766;
        public static int Evac_Secondary = 2131689770;
        public static int Evac_Card = 2131689765;
        public static int Evac_Title = 2131689771;
        public static int Theme_GarriNia = 2131690033;
        public static int Evac_Body = 2131689763;
        public static int Evac_Primary = 2131689769;
        public static int Evac_Input = 2131689767;
        public static int Evac = 2131689762;
        public static int Evac_Brand = 2131689764;

        private style() {
        }
    }

    public static final class xml {
        public static int check_in_photo_paths = 2131820544;

        private xml() {
        }
    }
}
