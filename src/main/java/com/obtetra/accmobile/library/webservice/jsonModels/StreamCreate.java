/*
 * Builds a stream-create request for one camera stream by walking from the stream to its camera,
 * server and gateway, then adding their ids and a nested StreamParams body for the crop rectangle,
 * output size and JPEG quality.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.CGSize;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraStream;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import org.json.JSONException;

public class StreamCreate extends Request {
	public StreamCreate(CameraStream a_stream, CGRect a_sourceRect, CGSize a_size, int a_jpegQuality) {
		try {
			Camera camera = a_stream.getCamera();
			Server server = camera.getServer();
			Gateway gateway = server.getGateway();
			
			// Record-mode streams join the gateway's record stream group; all others use its
			// normal group.
			if(a_stream.getRecordMode()) {
				json.put("streamGroupId", gateway.getRecordStreamGroupId());
			}
			else {
				json.put("streamGroupId", gateway.getStreamGroupId());
			}

			// If a put throws JSONException, the keys already added remain and the rest are left
			// out.
			json.put("serverId", server.getGid().getBaseIdString());
			json.put("cameraId", camera.getGid().getBaseIdString());	
			
			StreamParams params = new StreamParams(a_sourceRect, a_size, a_jpegQuality);
			json.put("params", params.json);
		}
		catch(JSONException exc) {
		}
	}
}
