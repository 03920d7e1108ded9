/*
 * Handles a choice in the timetable picker built by DownloadClickListener and starts an FTP
 * download of the chosen entry through the owning fragment's FtpDownloadTask.
 */
package it.zalledor.free2move.stoppoint;

import android.content.DialogInterface;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import it.zalledor.free2move.business.stoppoint.UrlDetail;
import it.zalledor.freetomove.tiemme.R;

import java.io.File;
import java.util.ArrayList;

final class TimeTableTypeListener implements DialogInterface.OnClickListener
{
	final StopPointDialogFragment f;
	final ArrayList details;

	TimeTableTypeListener(StopPointDialogFragment f, ArrayList details)
	{
		this.f = f;
		this.details = details;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int index)
	{
		// The picker labels were built in list order, so the dialog index selects the matching
		// entry directly.
		UrlDetail urlDetail = (UrlDetail)details.get(index);
		try
		{
			File destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				
			// As with the single-URL case, only FTP entries are downloaded, and any failure here
			// is reported to the user with a short message.
			if(urlDetail.protocol == UrlDetail.Protocol.FTP)
			{
				String username = f.getString(R.string.parameters__ftp_username);
				String password = f.getString(R.string.parameters__ftp_password);
				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				// The extension after the last dot picks the MIME type for the viewer chooser,
				// e.g. "pdf" from "tt/line1.pdf"; an unknown extension gives null.
				String mimeType = myMime.getMimeTypeFromExtension(urlDetail.url.substring(urlDetail.url.lastIndexOf(".") + 1));
				f.new FtpDownloadTask(f.getActivity(), 
					urlDetail.url, 
					destFolder,
					mimeType,
					username,
					password).execute();
			}
		}
		catch(Exception ex)
		{
			if(f.getActivity() != null)
				Toast.makeText(f.getActivity(), R.string.global__retrive_data_error, Toast.LENGTH_LONG).show();
		}
	}
}
