// Face, smile and eye detection for CvProcessorFaceDetection's native methods (Haar cascades).
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <vector>

using namespace cv;

// Smiles are searched on the lower half of each face scaled to this width; the smile cascade
// fires on closed mouths too, so it needs many neighbours to tell a smile.
static const double SMILE_FACE_WIDTH = 100;
static const int SMILE_NEIGHBOURS = 125;

static void detect(CascadeClassifier* face, CascadeClassifier* smile, CascadeClassifier* eye, const Mat& gray,
                   std::vector<Rect>& faces, std::vector<Rect>& smiles, std::vector<Rect>& eyes, int minSize, int maxSize)
{
    face->detectMultiScale(gray, faces, 1.1, 2, CASCADE_SCALE_IMAGE, Size(minSize, minSize),
                           maxSize > minSize ? Size(maxSize, maxSize) : Size());
    for (const Rect& f : faces) {
        if (smile != nullptr) {
            Rect lower(f.x, f.y + f.height / 2, f.width, f.height - f.height / 2);
            double scale = SMILE_FACE_WIDTH / f.width;
            Mat mouth;
            resize(gray(lower), mouth, Size(), scale, scale);
            std::vector<Rect> found;
            smile->detectMultiScale(mouth, found, 1.1, SMILE_NEIGHBOURS, CASCADE_SCALE_IMAGE);
            for (const Rect& s : found)
                smiles.push_back(Rect(lower.x + cvRound(s.x / scale), lower.y + cvRound(s.y / scale),
                                      cvRound(s.width / scale), cvRound(s.height / scale)));
        }
        if (eye != nullptr) {
            Rect upper(f.x, f.y, f.width, f.height / 2);
            std::vector<Rect> found;
            eye->detectMultiScale(gray(upper), found, 1.1, 3, CASCADE_SCALE_IMAGE);
            for (const Rect& e : found)
                eyes.push_back(e + upper.tl());
        }
    }
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_fenvetia_ardiplom_CvProcessorFaceDetection_nativeCreateObject(JNIEnv* env, jclass, jstring cascadeFileName, jint)
{
    const char* name = env->GetStringUTFChars(cascadeFileName, nullptr);
    CascadeClassifier* detector = new CascadeClassifier();
    bool loaded = false;
    try {
        loaded = detector->load(name);
    } catch (const cv::Exception&) {
    }
    env->ReleaseStringUTFChars(cascadeFileName, name);
    if (!loaded) {
        delete detector;
        return 0;
    }
    return (jlong) detector;
}

JNIEXPORT void JNICALL Java_com_fenvetia_ardiplom_CvProcessorFaceDetection_nativeDestroyObject(JNIEnv*, jclass, jlong thiz)
{
    delete (CascadeClassifier*) thiz;
}

JNIEXPORT void JNICALL Java_com_fenvetia_ardiplom_CvProcessorFaceDetection_nativeDetectFaceSmile(JNIEnv* env, jclass, jlong thizFace, jlong thizSmile, jlong thizEye,
        jlong inputImage, jlong faces, jlong smiles, jlong eyes, jint minFaceSize, jint maxFaceSize)
{
    try {
        std::vector<Rect> faceRects, smileRects, eyeRects;
        detect((CascadeClassifier*) thizFace, (CascadeClassifier*) thizSmile, (CascadeClassifier*) thizEye, *(Mat*) inputImage,
               faceRects, smileRects, eyeRects, minFaceSize, maxFaceSize);
        *(Mat*) faces = Mat(faceRects, true);
        *(Mat*) smiles = Mat(smileRects, true);
        *(Mat*) eyes = Mat(eyeRects, true);
    } catch (const cv::Exception& e) {
        env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
    }
}

}
