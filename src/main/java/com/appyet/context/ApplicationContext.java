package com.appyet.context;

import android.app.Application;

import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.util.ErrorLogger;

/**
 * The application: creates what the app holds for its screens and initialises the image loader.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public ThemeManager themeManager;

    // The news reader's parts.

    // The forum's parts.
    public ForumManager forumManager;
    public ForumPreferences preferences;
    public ForumSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Fresco's pure-Java paths: the app needs no native image libraries.
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .experiment().setNativeCodeDisabled(true)
                    .build();
            Fresco.initialize(this, config, null, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        try {
            metadata = Metadata.load(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        themeManager = new ThemeManager(this);

        // The news reader's start.

        // The forum's start.
        forumManager = new ForumManager(this);
        preferences = new ForumPreferences(this);
        session = new ForumSession();
    }
}
