/*
 * Cycles banner images on the preload screen. Each run advances the index, fades the banner almost
 * out and reposts itself on the activity's handler after 2400 ms. The fade's end action reaches
 * applyCurrentImage, which shows the image at the new index and fades it back in. Both steps stop
 * once the activity reports stopped or the banner view is gone.
 */
package com.prilavo.client;

class PreloadCycler implements Runnable {
    final PreloadActivity owner;

    public PreloadCycler(PreloadActivity owner) {
        this.owner = owner;
    }

    /** Entry point for the end action posted by run(). */
    public static void applyCurrentImage(PreloadCycler cycler) {
        cycler.showCurrentImage();
    }

    @Override
    public void run() {
        // With one image or none, the runnable is not reposted, so the cycle ends.
        if (PreloadActivity.isStopped(owner) || PreloadActivity.bannerView(owner) == null
                || PreloadActivity.bannerImages(owner) == null || PreloadActivity.bannerImages(owner).length <= 1) {
            return;
        }
        // Wraps around; with 2 images, index 1 becomes (1 + 1) % 2 = 0.
        PreloadActivity.setBannerIndex(owner, (PreloadActivity.bannerIndex(owner) + 1) % PreloadActivity.bannerImages(owner).length);
        PreloadActivity.bannerView(owner)
                .animate()
                .alpha(0.08F)
                .setDuration(220L)
                .withEndAction(
                        new DispatchRunnable(2, this))
                .start();
        // The 2400 ms delay is counted from the start of this run, so the 220 ms fade-out and 260
        // ms fade-in both fit inside one period.
        PreloadActivity.handler(owner).postDelayed(this, 2400L);
    }

    private void showCurrentImage() {
        if (PreloadActivity.isStopped(owner) || PreloadActivity.bannerView(owner) == null) {
            return;
        }
        PreloadActivity.bannerView(owner).setImageResource(PreloadActivity.bannerImages(owner)[PreloadActivity.bannerIndex(owner)]);
        PreloadActivity.bannerView(owner).animate().alpha(1F).setDuration(260L).start();
    }
}
