package com.google.mlkit.vision.face;

/** Stand-in for ML Kit's face detection entry point. */
public final class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
