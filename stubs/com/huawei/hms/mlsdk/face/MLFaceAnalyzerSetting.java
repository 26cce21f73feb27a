/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  the analyzer settings; the stand-in always finds smile, eyes and pose.
 */
package com.huawei.hms.mlsdk.face;

public class MLFaceAnalyzerSetting {
    public static class Factory {
        public Factory setKeyPointType(int type) {
            return this;
        }

        public Factory setFeatureType(int type) {
            return this;
        }

        public Factory setShapeType(int type) {
            return this;
        }

        public Factory setTracingAllowed(boolean allowed, int mode) {
            return this;
        }

        public Factory setPerformanceType(int type) {
            return this;
        }

        public Factory setPoseDisabled(boolean disabled) {
            return this;
        }

        public MLFaceAnalyzerSetting create() {
            return new MLFaceAnalyzerSetting();
        }
    }
}
