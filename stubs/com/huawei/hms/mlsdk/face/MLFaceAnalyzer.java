/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  the face analyzer, backed by standin.FaceFinder.
 */
package com.huawei.hms.mlsdk.face;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.List;

import standin.FaceFinder;

public class MLFaceAnalyzer {
    public Task<List<MLFace>> asyncAnalyseFrame(MLFrame frame) {
        return Tasks.callInBackground(() -> {
            List<MLFace> faces = new ArrayList<>();
            for (FaceFinder.Result result : FaceFinder.find(frame.readBitmap())) faces.add(new MLFace(result));
            return faces;
        });
    }
}
