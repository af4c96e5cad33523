/*
 * Shows stored document attachments as rows, each with a title and either an icon or an image
 * thumbnail, and opens a document when its row is tapped. Binding builds a preview from the stored
 * name and swaps in a thumbnail when the extension maps to an image type. A tap copies the stored
 * file into the external cache and wraps the copy in a content URI. It then starts either a viewer
 * for the file's MIME type or OpenDocumentAsActivity when the type is unknown. After a viewer
 * starts, the row's progress bar is passed to the ProgressListener.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.reminder.activities.OpenDocumentAsActivity;

import app.data.AppInitializer;
import app.util.AppFileUtil;

import java.io.File;
import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {

    /**
     * Receives the tapped row's progress bar only after a view intent has been sent; it is not
     * called for the open-as route, for a missing file or on failure.
     */
    MainActivity.ProgressListener listener;

    class DocumentViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout docElement;
        private TextView labelView;
        private ImageView imageView;
        private ProgressBar progressBar;

        public DocumentViewHolder(final View itemView) {
            super(itemView);
            
            docElement = itemView.findViewById(R.id.doc_element);
            labelView = itemView.findViewById(R.id.doc_label);
            imageView = itemView.findViewById(R.id.doc_image);
            progressBar = itemView.findViewById(R.id.doc_progress);
            
        }
    }

    private Context context;
    /**
     * File names inside the docs directory; the adapter reads this list directly, so callers that
     * change it must notify the adapter.
     */
    private List<String> names;

    public DocumentAdapter(Context context, List<String> names, MainActivity.ProgressListener listener) {
        this.names = names;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DocumentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_type_doc_attachment, parent, false));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        String name = names.get(position);
        AppFileUtil.DocPreview preview = AppFileUtil.buildDocPreview(context, name);
        holder.imageView.setImageDrawable(preview.icon);

        String extension = AppFileUtil.getFileExtension(AppFileUtil.extractEncodedName(name));
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = "*/*";
        }
        mime = mime.toLowerCase();

        if (mime.contains("image")) {
            String path = AppFileUtil.getDocsDir(context) + "/" + name;
            Bitmap bitmap = AppFileUtil.loadThumbnail(context, path, AppFileUtil.thumbnailSize);
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
                holder.imageView.setBackgroundResource(R.drawable.round_corners_background);
            } else {
                holder.imageView.setImageDrawable(preview.icon);
                // Holders are reused, so the background must be cleared here or a row that earlier
                // showed a thumbnail would keep its rounded background.
                holder.imageView.setBackgroundResource(0);
            }
        } else {
            holder.imageView.setImageDrawable(preview.icon);
            holder.imageView.setBackgroundResource(0);
        }

        // setClipToOutline exists only from API 21; it clips the thumbnail to the outline of its
        // rounded background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.imageView.setClipToOutline(true);
        }

        holder.labelView.setText(preview.title);
        holder.docElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppInitializer.initialize(context);

                    // The receiving app gets a content URI for this cache copy, named by the
                    // decoded name, rather than for the stored file.
                    File tempDir = new File(context.getExternalCacheDir(), "docs");
                    tempDir.mkdirs();

                    File tempFile = new File(tempDir, AppFileUtil.extractEncodedName(name));
                    tempFile.createNewFile();

                    File docFile = new File(AppFileUtil.getDocsDir(context) + "/" + name);
                    if (docFile.exists()) {
                        AppFileUtil.copyFile(docFile, tempFile);

                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        Uri uri = FileProvider.getUriForFile(context, "com.belrodex.anotifier.fileProvider", tempFile);

                        String extension = AppFileUtil.getFileExtension(AppFileUtil.extractEncodedName(name));
                        // Unlike the bind step, a null type is kept here and routes the tap to
                        // OpenDocumentAsActivity, which receives the cache copy's file path.
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (mime == null) {
                            Intent openAs = new Intent(context, OpenDocumentAsActivity.class);
                            openAs.putExtra("docPath", tempFile.getPath());
                            openAs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            context.startActivity(openAs);
                            return;
                        }

                        i.setDataAndType(uri, mime);

                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        context.startActivity(i);

                        listener.showProgressBar(holder.progressBar);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
