package co.belretor.m2m;

/**
 * Lớp chứa những cài đặt trong Manifest.
 */
public final class Manifest {

    /**
     * Những hằng số khai báo quyền ứng dụng được phép sử dụng
     */
    public static final class permission {

        /**
         * Quyền nhận gói tin qua Google Cloud Messaging
         */
        public static final String C2D_MESSAGE = "co.trendsolar.m2m.permission.C2D_MESSAGE";
    }
}
