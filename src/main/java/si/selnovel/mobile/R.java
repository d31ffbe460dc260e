package si.selnovel.mobile;

public final class R
{
    private R()
    {
    }

    public static final class style
    {
        public static int MobileTheme = 0x7f080000;

        private style()
        {
        }
    }

    public static final class raw
    {
        public static int sslcom_tls_rsa_root_2022 = 0x7f060000;

        private raw()
        {
        }
    }

    public static final class xml
    {
        public static int mobile_data_extraction = 0x7f090000;
        public static int network_security_config = 0x7f090001;

        private xml()
        {
        }
    }

    public static final class layout
    {
        public static int activity_mobile = 0x7f040000;

        private layout()
        {
        }
    }

    public static final class id
    {
        public static int load_error = 0x7f030000;
        public static int load_error_detail = 0x7f030001;
        public static int load_error_title = 0x7f030002;
        public static int mobile_root = 0x7f030003;
        public static int open_browser = 0x7f030004;
        public static int page_progress = 0x7f030005;
        public static int retry_mobile = 0x7f030006;

        private id()
        {
        }
    }

    public static final class drawable
    {
        public static int launcher_mango = 0x7f020000;
        public static int mango_logo = 0x7f020001;

        private drawable()
        {
        }
    }

    public static final class color
    {
        public static int mobile_accent = 0x7f010000;
        public static int mobile_background = 0x7f010001;
        public static int mobile_muted = 0x7f010002;
        public static int mobile_text = 0x7f010003;

        private color()
        {
        }
    }

    public static final class mipmap
    {
        public static int ic_launcher = 0x7f050000;

        private mipmap()
        {
        }
    }

    public static final class string
    {
        public static int app_name = 0x7f070000;
        public static int link_unavailable = 0x7f070001;
        public static int load_error_detail = 0x7f070002;
        public static int load_error_title = 0x7f070003;
        public static int loading = 0x7f070004;
        public static int open_browser = 0x7f070005;
        public static int retry = 0x7f070006;
        public static int secure_connection_error = 0x7f070007;
        public static int webview_update_required = 0x7f070008;

        private string()
        {
        }
    }

}
