package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * What the app ships about itself (assets/metadata.json): its settings, modules, feeds and the SQL
 * of its query modules. Server addresses are settings here, never constants in code.
 */
public class Metadata {
    public static final String ASSET = "metadata.json";

    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) throws Exception {
        try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        }
    }
}
