/*
 * Handles a tap on the timetable download button by starting an FTP download of one timetable file
 * from a stop point's URL list. With exactly one entry the download starts at once. With several
 * entries, a picker dialog lists one label per entry and passes the choice to
 * TimeTableTypeListener, which follows the same download path. The download runs in an
 * FtpDownloadTask inner to the owning StopPointDialogFragment, so it uses that fragment's
 * resources and progress dialog.
 */
package it.zalledor.free2move.stoppoint;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import it.zalledor.free2move.business.stoppoint.UrlDetail;
import it.zalledor.freetomove.tiemme.R;

import java.io.File;
import java.util.ArrayList;

final class DownloadClickListener implements View.OnClickListener
{
	final StopPointDialogFragment f;
	final ArrayList details;

	DownloadClickListener(StopPointDialogFragment f, ArrayList details)
	{
		this.f = f;
		this.details = details;
	}
	
	@Override
	public void onClick(View v)
	{
		try
		{
			// The button gets this listener only when the list is non-empty, so any size other
			// than one means the user must choose.
			if(details.size() == 1)
			{
				UrlDetail urlDetail = (UrlDetail)details.get(0);
				try
				{
					File destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// Only an FTP entry starts a download; any exception on the way, such as a URL
					// without a slash, ends in the error toast below.
					if(urlDetail.protocol == UrlDetail.Protocol.FTP)
					{
						String username = f.getString(R.string.parameters__ftp_username);
						String password = f.getString(R.string.parameters__ftp_password);
						MimeTypeMap myMime = MimeTypeMap.getSingleton();
						// The extension is everything after the last dot, e.g. "tt/line1.pdf"
						// gives "pdf"; an unknown extension yields a null MIME type.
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
			else
			{
				StopPointDialogFragment stopPointDialog = f;					
				final ArrayList<UrlDetail> urlList = details;
				
				final String[] TIME_TABLE_TYPES = stopPointDialog.getResources().getStringArray(R.array.stop_point__time_table_types);
				AlertDialog.Builder timeTabPicker = new AlertDialog.Builder(stopPointDialog.getActivity());
				timeTabPicker.setTitle(R.string.stop_point__time_table_type_title);
				
				String[] types = new String[urlList.size()];

				for(int i = 0; i < urlList.size(); i++)
				{
					// Labels are picked by each entry's urbanity ordinal, and types[i] keeps list
					// order so the picked index maps straight back into urlList; an ordinal past
					// the end of the string array throws into the outer catch and no picker
					// appears.
					types[i] = TIME_TABLE_TYPES[urlList.get(i).urbanity.ordinal()];
				}
				
				timeTabPicker.setItems(types, new TimeTableTypeListener(stopPointDialog, urlList));
				AlertDialog timeTabPickerDialog = timeTabPicker.create();					
				timeTabPickerDialog.show();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
