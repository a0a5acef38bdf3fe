/*
 * Contract that opens the system image picker and returns the caller's Bundle with the picked
 * image URI added under "result". The input is kept in a field between createIntent and
 * parseResult, so both calls must go through the same contract instance.
 */
package com.fenlaza.aria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class OpenGalleryWithCallbackAndURLContract extends ActivityResultContract<Bundle, Bundle> {
    private Bundle input;
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Bundle input) {
        // Asks for one item from the shared external image collection.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.input = input;
        return intent;
    }

    @Override
    public Bundle parseResult(int resultCode, @Nullable Intent intent) {
        // After the activity was recreated the page was reloaded, and no page waits for this pick.
        if (resultCode != Activity.RESULT_OK || intent == null || input == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putAll(input);
        // Copies all input keys first, so callback and destUrl come back next to the URI string.
        bundle.putString("result", intent.getData().toString());
        return bundle;
    }
}
