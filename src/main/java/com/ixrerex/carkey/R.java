package com.ixrerex.carkey;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int widget_background = 0x7f020008;
        public static int widget_foreground = 0x7f020009;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_back = 0x7f040000;
        public static int ic_carkey_logo = 0x7f040007;
        public static int ic_carkey_monochrome = 0x7f040008;
        public static int ic_lock = 0x7f040009;
        public static int ic_settings = 0x7f04000a;
        public static int ic_unlock = 0x7f04000b;
        public static int widget_background = 0x7f040019;
    }

    public static final class id {
        private id() {}

        public static int widget_button = 0x7f050058;
    }

    public static final class layout {
        private layout() {}

        public static int widget_lock = 0x7f070009;
        public static int widget_unlock = 0x7f07000a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int app_permissions = 0x7f090002;
        public static int app_version = 0x7f090003;
        public static int ble_unavailable = 0x7f090004;
        public static int bluetooth_disabled = 0x7f090005;
        public static int bluetooth_settings = 0x7f090006;
        public static int cancel = 0x7f09000e;
        public static int connect_device = 0x7f090011;
        public static int connected = 0x7f090012;
        public static int connecting = 0x7f090013;
        public static int device_settings = 0x7f090016;
        public static int disconnect = 0x7f090017;
        public static int disconnected = 0x7f090018;
        public static int enable_bluetooth = 0x7f09001a;
        public static int forget_device = 0x7f09001b;
        public static int forget_device_message = 0x7f09001c;
        public static int forget_device_title = 0x7f09001d;
        public static int grant_permission = 0x7f09001e;
        public static int home_title = 0x7f09001f;
        public static int home_widgets = 0x7f090020;
        public static int lock = 0x7f090023;
        public static int lock_widget = 0x7f090024;
        public static int navigate_back = 0x7f09005e;
        public static int nearby_permission_required = 0x7f090060;
        public static int no_bound_device = 0x7f090061;
        public static int reconnect = 0x7f090065;
        public static int scan_devices = 0x7f090066;
        public static int settings = 0x7f090068;
        public static int stop_scan = 0x7f09006d;
        public static int unlock = 0x7f090073;
        public static int unlock_widget = 0x7f090074;
        public static int vehicle_name = 0x7f090075;
        public static int widget_lock = 0x7f090076;
        public static int widget_lock_description = 0x7f090077;
        public static int widget_lock_name = 0x7f090078;
        public static int widget_unlock = 0x7f090079;
        public static int widget_unlock_description = 0x7f09007a;
        public static int widget_unlock_name = 0x7f09007b;
    }

    public static final class style {
        private style() {}

        public static int Theme_Carkey = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
        public static int widget_lock_info = 0x7f0c0001;
        public static int widget_unlock_info = 0x7f0c0002;
    }
}
