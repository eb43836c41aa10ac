/*
 * Lets the user choose a background image that has a hole in it, place the current photo inside
 * that hole, and save the placement as a sticker filter preset. Clicking a grid item reprocesses
 * the image with a callback. The callback either opens the photo picker, which reports back
 * through onBitmapReady, or calls prepareFaceInHole directly. prepareFaceInHole loads the
 * background and photo into the faceInHole view and shows the OK/Cancel panel. When
 * getFilterPreset runs with no cached filter, it turns the view's geometry into a StickerFilter.
 * The fields backgroundName, fullPath, brightness and stickerProductIds carry state between these
 * steps.
 */
package com.zentenia.service;

import android.graphics.Bitmap;
import android.util.Log;

import com.zentenia.app_photoeditor.ChooseProcessingActivity;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Filter;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.filters.StickerFilter;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.bars.BarTypes;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackgroundService extends ShapeService implements ImageLoadTask.OnCompleteListener {

    /**
     * Path of the background in use; prepareFaceInHole swaps it for the merged .png when an alpha
     * file exists beside the .jpg.
     */
    private String backgroundName;
    /**
     * Cached sticker filter: once built, getFilterPreset returns it unchanged until onOK sets it
     * back to null.
     */
    private StickerFilter filter;
	/**
	 * True for a background picked by the user (absolute path kept), false for grid items, whose
	 * external-files assets prefix is stripped in getFilterPreset.
	 */
	private boolean fullPath=false;
	/**
	 * Item count of the Background panel, recorded at the end of prepareFaceInHole; onOK goes up
	 * an extra panel level only when it is above one.
	 */
	private int categoryCount=0;
    /**
     * Passed to the filter in getFilterPreset; onChange overwrites it with (result+40)/100.
     */
    private float brightness=50f;
    private float hue=0f;
    private float saturation=1f;
    private float temperature=0f;
    public BackgroundService(ChooseProcessingActivity chooseProcessing,
                             PanelManager panelManager, String panelName, String serviceName) {
        super(chooseProcessing, panelManager, panelName, serviceName);
    }

    @Override
    public IOkCancelListener getOkCancelListener() {
        return new IOkCancelListener() {
            @Override
            public void onCancel() {

                // Cancel only switches the face-in-hole view off and leaves the panel; nothing is
                // queued, so the image stays as it was.
                chooseProcessing.disableFaceInHole();
                panelManager.upLevel();

            }

            @Override
            public void onOK() {

                Log.d("Background", "onOK()");

                // Clearing the cached filter makes the next getFilterPreset call rebuild it from
                // the current placement in the view.
                filter = null;
                ServicesManager.instance();
                ServicesManager.addToQueue(self());
                chooseProcessing.processImage();
                if(categoryCount>1)
                    panelManager.upLevel();
                chooseProcessing.hideGrid();
            }

            @Override
            public void onShow() {
                IPanel panel = panelManager.getPanel("OKCancelBackground");
                if (panel == null) {
                    return;
                }

                ((OKCancelBarsPanel)panel).setToDefaultValues();

            }

            @Override
            public void onLocked(boolean isLocked) {
                // When the item is locked and has product ids, any one purchased id applies it;
                // otherwise the buy dialog is shown. Because onOK may already call upLevel,
                // applying with categoryCount 3 moves up two levels in total.
                if(isLocked && stickerProductIds!=null && stickerProductIds.size()!=0)
                {
                    // Apply directly if any of the item's products is already purchased
                    if (stickerProductIds != null)
                        for (String productId : stickerProductIds) {
                            if (ChooseProcessingActivity.isItemPurchased(chooseProcessing, productId)) {
                                onOK();
                                panelManager.upLevel();
                                return;
                            }
                        }
                    chooseProcessing.showBuyDialog(stickerProductIds);
                }
                else {
                    onOK();
                    panelManager.upLevel();
                }
            }

            @Override
            public void onRestore() {
            }

            @Override
            public void onChangeFromUser(Object... params) {
            }

            @Override
            public void onChange(Object... params) {

                try {
                    // Expected params: [0] Integer bar index, [1] BarTypes, [2] int value. Only
                    // OPACITY bars at index 0, 2 and 3 are handled, and values of the wrong type
                    // are silently ignored by the catch.
                    Integer type = (Integer) params[0];
                    BarTypes barTypes = (BarTypes) params[1];

                    int result = (Integer) params[2];

                    if(type == 0 && barTypes == BarTypes.OPACITY) {
                        if(chooseProcessing.faceInHole != null)
                        {
                            // Example: slider 60 gives (60+40)/100 = 1.0, slider 0 gives 0.4.
                            brightness=(result+40)/100f;
                            chooseProcessing.faceInHole.setBrightness(brightness);
                        }
                    }

                    if(type == 2 && barTypes == BarTypes.OPACITY) {
                        if(chooseProcessing.faceInHole != null)
                        {
                            // Example: slider 100 gives saturation 1.0, slider 50 gives 0.5.
                            saturation=result/100f;
                            chooseProcessing.faceInHole.setSaturation(saturation);
                        }
                    }

                    if(type == 3 && barTypes == BarTypes.OPACITY) {
                        if(chooseProcessing.faceInHole != null)
                        {
                            // Example: slider 0 gives -1.0, 100 gives 0.0, 200 gives 1.0.
                            temperature=(result-100)/100f;
                            chooseProcessing.faceInHole.setTemperature(temperature);
                        }
                    }
                } catch (ClassCastException e) {

                }
            }

            @Override
            public void onStop(Object... params) {
            }
        };
    }

    /**
     * Opens the background grid when the Background panel is shown and closes it when the panel is
     * hidden.
     */
    ButtonPanel.OnStateListener onStateListener = new ButtonPanel.OnStateListener() {

        @Override
        public void onShow(List<LauncherItemView> items) {

            try {
                // If the Background panel is not a ButtonPanel, the cast fails and only a stack
                // trace is printed.
                chooseProcessing.showGrid((ButtonPanel)panelManager.getPanel("Background"), getActionGroup(), items, onGridItemClickListener);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHide() {
            chooseProcessing.hideGrid();
        }
    };

    @Override
    public ButtonPanel.OnStateListener getOnStateListener()
    {
        return onStateListener;
    }

    /**
     * A click registers a one-shot callback, then reprocesses the image; the choice between the
     * picker and an immediate preview happens only after processing succeeds.
     */
    final GridPagerPanel.OnGridItemClickListener onGridItemClickListener = new GridPagerPanel.OnGridItemClickListener() {
        @Override
        public void onClick(final String buttonName, final LauncherItemView item, final boolean purchased) {

            chooseProcessing.setOnProcessingCallback(new ProcessingCallback() {
                @Override
                public void onSuccess(String path) {
                    // The entry whose name ends in "your_background.png" lets the user pick their
                    // own photo; this service is the load listener, so the result arrives in
                    // onBitmapReady.
                    if(buttonName.endsWith("your_background.png")) {
                        chooseProcessing.setOnCompleteListener(BackgroundService.this);
                        chooseProcessing.selectPhoto();
                    }
                    else
                    {
						fullPath=false;
                        prepareFaceInHole(buttonName,item,purchased);
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onBitmapCreated(Bitmap bitmap) {

                }

                @Override
                public void onBitmapCreatedOpenCV() {

                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onFail(Throwable error) {

                }
            });
            // Empties the services queue before processImage is run again.
            ServicesManager.getServicesQueue().clear();
            chooseProcessing.processImage();

        }
    };

    private void prepareFaceInHole(String buttonName, LauncherItemView item, boolean purchased)
    {
        // The callback is removed first, so later processImage calls, such as the one in onOK, do
        // not re-enter this flow.
        chooseProcessing.setOnProcessingCallback(null);
        chooseProcessing.enableFaceInHole();

        backgroundName = buttonName;

        // Example: "/x/beach.jpg" gives "/x/beach-alpha.png". A name without ".jpg" is left
        // unchanged and usually fails the endsWith check below.
        String alphaName = buttonName.replace(".jpg", "-alpha.png");


        if (alphaName.endsWith("-alpha.png") && new File(alphaName).exists()) {

            // The merged PNG is built only once from the jpg, alpha and mask files; later
            // selections of the same item reuse it.
            if (!new File(backgroundName.replace(".jpg", ".png")).exists()) {

                AllocationMemory.addAlphaChannel(backgroundName, backgroundName.replace(".jpg", "-alpha.png"), backgroundName.replace(".jpg", "-mask.png"), backgroundName.replace(".jpg", ".png"));

            }

            backgroundName = backgroundName.replace(".jpg", ".png");

        }

        // The four hole values are handed to addPhoto so the photo is placed in the hole.
        double[] hole = ImageProcessing.defineHole(backgroundName);

        Log.d("FaceInHole", "hole = " + hole[0] + " " + hole[1] + " " + hole[2] + " " + hole[3]);

        chooseProcessing.faceInHole.addFaceInHole(backgroundName);
        // Uses the already-processed temp file when it is ready, and otherwise the first original
        // file.
        if(chooseProcessing.faceInHoleProcessedFileReady)
            chooseProcessing.faceInHole.addPhoto(chooseProcessing.getTempProcessedFileName(), hole);
        else
            chooseProcessing.faceInHole.addPhoto(chooseProcessing.originalFileNames.get(0), hole);

        if(item != null)
            stickerProductIds = item.getProductIds();
        else
            stickerProductIds = null;

        chooseProcessing.hideRemoveAdsButton();
        ServicesManager.instance().setCurrentService(this);
        chooseProcessing.hideGrid();
        // A free item (the grid reports it as not locked) drops the ids, so onLocked applies the
        // background without a buy dialog.
        if(!purchased)
            stickerProductIds = null;

        // The panel is locked only for a locked item whose purchased flag is set; onLocked then
        // decides between applying and showing the buy dialog.
        IPanel panel = panelManager.getPanel("OKCancelBackground");
        if (panel != null) {
            OKCancelBarsPanel okCancelPanel = (OKCancelBarsPanel)panel;
            okCancelPanel.hideColorBar();
            if(item != null && item.locked && purchased)
                okCancelPanel.setLocked(true);
            else
                okCancelPanel.setLocked(false);

            if(((ButtonPanel)panelManager.getPanel("Background")).getItems().size() != 1) {
                panel.setRootPanel(panelManager.getCurrPanel());
                panelManager.ShowPanel("OKCancelBackground", panelManager.getCurrPanel());
            }
            else
            {
                panel.setRootPanel(panelManager.getCurrPanel());
                panelManager.ShowPanel("OKCancelBackground", panelManager.getCurrPanel());
            }
        }
		// Counted after the panel is shown, for use by onOK.
		categoryCount=((ButtonPanel)panelManager.getPanel("Background")).getItems().size();
    }


    /**
     * Returns a single-preset list: the cached filter if there is one, otherwise a new
     * StickerFilter built from the face-in-hole view and then cached.
     */
    @Override
    public ArrayList<Preset> getFilterPreset()
    {
        Log.d("Background", "getFilterPreset");
        ArrayList<Preset> presets = new ArrayList<>();

        if(filter != null)
        {
            Preset preset = new Preset();
            preset.setFilters(new Filter[] { filter });
            presets.add(preset);
            return presets;
        }

        if(chooseProcessing != null)
        {
            FaceInHoleView.Img ImgPhoto = chooseProcessing.faceInHole.getPhoto();
            FaceInHoleView.Img imgWithHole = chooseProcessing.faceInHole.getFaceInHole();

            double minX = imgWithHole.getMinX();
            double minY = imgWithHole.getMinY();

            Log.d("Background", "minX = " + minX + " minY = " + minY + " maxX = " + imgWithHole.getMaxX() + " maxY = " + imgWithHole.getMaxY());

            // Photo centre as a fraction of the background's scaled size. Example: minX 100,
            // scaled width 800, centre 500 gives (500-100)/800 = 0.5.
            double photoX = (ImgPhoto.getCenterX() - minX)/imgWithHole.getScaledWidth();
            double photoY = (ImgPhoto.getCenterY() - minY)/imgWithHole.getScaledHeight();

            Log.d("Background", "ImgPhoto.getWidth() = " + ImgPhoto.getWidth() + " ImgPhoto.getHeight() = " + ImgPhoto.getHeight());
            Log.d("Background", "ImgPhoto.getCenterX() = " + ImgPhoto.getCenterX() + " photoX = " + photoX);
            Log.d("Background", "ImgPhoto.getCenterY() = " + ImgPhoto.getCenterY() + " photoY = " + photoY);
            Log.d("Background", "ImgPhoto.getScaleX() = " + ImgPhoto.getScaleX() + " ImgPhoto.getScaleY() = " + ImgPhoto.getScaleY());
            Log.d("Background", "ImgPhoto.getRealScaleX() = " + ImgPhoto.getRealScaleX() + " ImgPhoto.getRealScaleY = " + ImgPhoto.getRealScaleY());
            Log.d("Background", "ImgPhoto.getScaledWidth() = " + ImgPhoto.getScaledWidth() + " ImgPhoto.getScaledHeight() = " + ImgPhoto.getScaledHeight());
            // Photo size in background pixels. Example: photo scaleX 0.5, background scaleX 0.25
            // and source width 400 give 0.5/0.25*400 = 800.
            double stickerScaleW = ImgPhoto.getScaleX()/imgWithHole.getScaleX() * ImgPhoto.getSrcWidth();
            double stickerScaleH = ImgPhoto.getScaleY()/imgWithHole.getScaleY() * ImgPhoto.getSrcHeight();

            Log.d("Background", "ImgWithHole.getScaledWidth() = " + imgWithHole.getScaledWidth() + " ImgWithHole.getScaledHeight() = " + imgWithHole.getScaledHeight());
            Log.d("Background", "stickerScaleW = " + stickerScaleW + " stickerScaleH = " + stickerScaleH);


            double stickerAngle = ImgPhoto.getAngle();

            filter = new StickerFilter();
			// Grid backgrounds are stored relative to the external files "assets/sd/" folder,
			// while picked photos keep their absolute path.
			if(fullPath)
				filter	.setPath(backgroundName);
			else
				filter.setPath(backgroundName.replace(chooseProcessing.getExternalFilesDir(null).toString() + "/assets/sd/", ""));
            filter.setX(photoX);
            filter.setY(photoY);
            filter.setScaleH(stickerScaleH);
            filter.setScaleW(stickerScaleW);
            filter.setAngle(stickerAngle);
            filter.setAlpha(255);
            filter.setColor(0);
            filter.setBrightness(brightness);
            filter.setReverseBlend(true);

            Preset preset = new Preset();

            preset.setFilters(new Filter[] { filter });
            presets.add(preset);
        }
        return presets;
    }

    /**
     * A picked photo has no grid item, so prepareFaceInHole clears the product ids and leaves the
     * panel unlocked.
     */
    @Override
    public void onBitmapReady(String filePath) {
		fullPath=true;
        prepareFaceInHole(filePath,null,false);
    }

    /**
     * Load errors and load start are ignored, so the face-in-hole view stays as it was.
     */
    @Override
    public void onBitmapLoadError(String filePath, boolean selectImages, String cause) {

    }

    @Override
    public void onStartLoad() {

    }
}
