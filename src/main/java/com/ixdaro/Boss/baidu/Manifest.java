package com.ixdaro.Boss.baidu;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name ends with the package name, so it differs per package.
         */
        public static final String baidu="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.xiaoxi.Boss.baidu";
    }
}
