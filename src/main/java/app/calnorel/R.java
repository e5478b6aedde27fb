package app.calnorel;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int activityBackground = 0x7f06001b;
        public static int colorPrimary = 0x7f060033;
        public static int iconBackground = 0x7f060074;
        public static int splashscreen_background = 0x7f0603be;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int assets_avatars_v1_mmv_flat_mmv_flat_01 = 0x7f080077;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_02 = 0x7f080078;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_03 = 0x7f080079;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_04 = 0x7f08007a;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_05 = 0x7f08007b;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_06 = 0x7f08007c;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_07 = 0x7f08007d;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_08 = 0x7f08007e;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_09 = 0x7f08007f;
        public static int assets_avatars_v1_mmv_flat_mmv_flat_10 = 0x7f080080;
        public static int assets_icons_fitness = 0x7f080081;
        public static int assets_icons_selfcare = 0x7f080082;
        public static int assets_icons_social = 0x7f080083;
        public static int assets_icons_sports = 0x7f080084;
        public static int assets_icons_tech = 0x7f080085;
        public static int ic_launcher_background = 0x7f0800be;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080109;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08010a;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08010b;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08010c;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08010d;
        public static int notification_icon = 0x7f080115;
        public static int rn_edit_text_material = 0x7f080120;
        public static int splash_logo_clay = 0x7f080122;
        public static int splash_logo_clay_dark = 0x7f080123;
        public static int splash_logo_dark = 0x7f080124;
        public static int splash_logo_light = 0x7f080125;
        public static int splash_logo_proton = 0x7f080126;
        public static int splash_logo_proton_dark = 0x7f080127;
        public static int splash_logo_rose = 0x7f080128;
        public static int splash_logo_rose_dark = 0x7f080129;
        public static int splash_logo_sunny = 0x7f08012a;
        public static int splash_logo_sunny_dark = 0x7f08012b;
        public static int splashscreen_logo = 0x7f08012c;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 0x7f0a0047;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_monochrome = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;
    }

    public static final class raw {
        private raw() {
        }

        public static int keep = 0x7f110001;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110002;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110003;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110004;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110005;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110006;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110007;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110008;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f110009;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f11000a;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f11000b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f11000c;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f11000d;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f11000e;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f11000f;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f110010;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110011;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110012;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110013;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110014;
        public static int node_modules_expogooglefonts_spacegrotesk_300light_spacegrotesk_300light = 0x7f110015;
        public static int node_modules_expogooglefonts_spacegrotesk_400regular_spacegrotesk_400regular = 0x7f110016;
        public static int node_modules_expogooglefonts_spacegrotesk_500medium_spacegrotesk_500medium = 0x7f110017;
        public static int node_modules_expogooglefonts_spacegrotesk_600semibold_spacegrotesk_600semibold = 0x7f110018;
        public static int node_modules_expogooglefonts_spacegrotesk_700bold_spacegrotesk_700bold = 0x7f110019;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f12001d;
        public static int expo_splash_screen_resize_mode = 0x7f12006d;
        public static int expo_system_ui_user_interface_style = 0x7f12006e;
        public static int gcm_defaultSenderId = 0x7f12007a;
        public static int google_api_key = 0x7f12007e;
        public static int google_app_id = 0x7f12007f;
        public static int google_crash_reporting_api_key = 0x7f120080;
        public static int google_storage_bucket = 0x7f120081;
        public static int project_id = 0x7f120105;
        public static int react_native_dev_server_ip = 0x7f120107;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f13000d;
        public static int Theme_App_SplashScreen = 0x7f130265;
        public static int Theme_App_SplashScreen_Clay = 0x7f130266;
        public static int Theme_App_SplashScreen_ClayDark = 0x7f130267;
        public static int Theme_App_SplashScreen_Dark = 0x7f130268;
        public static int Theme_App_SplashScreen_Light = 0x7f130269;
        public static int Theme_App_SplashScreen_Proton = 0x7f13026a;
        public static int Theme_App_SplashScreen_ProtonDark = 0x7f13026b;
        public static int Theme_App_SplashScreen_Rose = 0x7f13026c;
        public static int Theme_App_SplashScreen_RoseDark = 0x7f13026d;
        public static int Theme_App_SplashScreen_Sunny = 0x7f13026e;
        public static int Theme_App_SplashScreen_SunnyDark = 0x7f13026f;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f150008;
    }
}
