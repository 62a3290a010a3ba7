package gts.dozor_city;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * The full-screen ad. It shows the image at the "image" extra, a tap opens the "link" extra, and
 * it closes itself with RESULT_OK after "interval" ms.
 */
public class AdsActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        Intent intent = getIntent();
        ImageView image = findViewById(R.id.adsImage);
        Picasso.get().load(intent.getStringExtra("image")).into(image);

        String link = intent.getStringExtra("link");
        // Like the banners' links, one without a scheme is opened as http.
        if (!link.startsWith("http://") && !link.startsWith("https://")) link = "http://" + link;
        final Uri uri = Uri.parse(link);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, intent.getIntExtra("interval", 0));
    }

    /**
     * An ad closed earlier, by Back, drops its pending close.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
