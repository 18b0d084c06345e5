package jp.dp.image.blur.app.activity;

import com.google.android.gms.ads.AdListener;

class AEdit$10 extends AdListener
{
    final AEdit edit;
    
    AEdit$10(final AEdit edit) {
        super();
        this.edit = edit;
    }
    
    @Override
    public void onAdClosed() {
        this.edit.loadAds();
        this.edit.openSaveActivity(false);
    }
}
