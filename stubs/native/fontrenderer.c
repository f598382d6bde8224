/* Stand-in for the native glyph renderer (libfontrenderer): every call reports failure, so FontRenderer stays disabled and the viewer measures and draws in Java. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_ralvevo_fontrenderer_FontRenderer_create(JNIEnv *env, jobject self, jstring path, jint index, jint renderMode, jboolean needLightHinting)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ralvevo_fontrenderer_FontRenderer_destroy(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_com_ralvevo_fontrenderer_FontRenderer_drawChar(JNIEnv *env, jobject self, jobject bitmap)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ralvevo_fontrenderer_FontRenderer_renderGlyph(JNIEnv *env, jobject self, jint code, jint noAritalias, jboolean vertical, jintArray glyphInfo)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ralvevo_fontrenderer_FontRenderer_loadGlyph(JNIEnv *env, jobject self, jint code, jint noAritalias, jboolean vertical, jintArray glyphInfo)
{
    return JNI_FALSE;
}
