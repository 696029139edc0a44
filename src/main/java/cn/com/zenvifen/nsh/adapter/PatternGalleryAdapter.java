/*
 * Binds each embroidery pattern to a preview tile. The tile shows the pattern's preview image,
 * loaded from local storage with Glide and falling back to a default picture, with its name
 * underneath.
 */
package cn.com.zenvifen.nsh.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;

import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.data.EmbroiderData;
import cn.com.zenvifen.nsh.manager.EmbroiderFileManager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class PatternGalleryAdapter extends BaseAdapter<EmbroiderData> {

    public PatternGalleryAdapter(List<EmbroiderData> embroiderPreviewItemList) {
        super(R.layout.item_embroider_preview, embroiderPreviewItemList);
    }

    @Override
    protected void convert(BaseViewHolder holder, EmbroiderData embroiderData, int position) {
        ImageView imageView = (ImageView) holder.getView(R.id.item_embroider_preview__image);

        // 加载预览图到 imageView 上
        @RawRes @DrawableRes Integer drawableId = R.mipmap.pic_default_nopic;
        // A null pattern, or a blank folder or image name, cannot form a path, so the default
        // picture is shown.
        if (embroiderData == null || TextUtils.isEmpty(embroiderData.folderName) || TextUtils.isEmpty(embroiderData.previewImageName)) {
            Glide.with(imageView).load(drawableId).centerCrop().into(imageView);
        } else {
            // The preview lives at <embroider path>/<folderName>/<previewImageName>; for example,
            // folder "rose" with "preview.png" gives .../rose/preview.png.
            File embroiderFolder = new File(EmbroiderFileManager.getEmbroiderPath(), embroiderData.folderName);
            File previewFile = new File(embroiderFolder, embroiderData.previewImageName);
            // Cancels any load still pending for the pattern this reused view showed before, so it
            // cannot land over the new image.
            Glide.with(imageView).clear(imageView);
            if (previewFile.exists() && previewFile.isFile()) {
                Uri uri = Uri.fromFile(previewFile);
                System.out.println("preview image url: " + uri.toString());
                Glide.with(imageView.getContext())
                        .load(uri)
                        .placeholder(R.mipmap.pic_default_nopic)
                        .error(R.mipmap.pic_default_nopic)
                        .centerCrop()
                        .into(imageView);

                holder.setText(R.id.item_embroider_preview__name, embroiderData.embroiderName);
                // Returns early because the name is already set; the closing line covers only the
                // fallback paths.
                return;
            } else {
                Glide.with(imageView).load(drawableId).centerCrop().into(imageView);
            }
        }
        // Only a null pattern shows 未知 (unknown); a pattern whose file is missing still shows its
        // own name.
        holder.setText(R.id.item_embroider_preview__name, embroiderData == null ? "未知" : embroiderData.embroiderName);
    }
}
