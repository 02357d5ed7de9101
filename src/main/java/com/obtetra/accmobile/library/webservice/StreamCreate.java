/*
 * Builds the body that creates a camera stream, walking from the stream to its camera, server and
 * gateway to collect the ids, and nesting StreamParams built from point, size and quality.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.CGSize;

import org.json.JSONException;

class StreamCreate extends Request {

    StreamCreate(CameraStream stream, CGRect point, CGSize size, int quality) {
        try {
            Camera camera = stream.getCamera();
            Server server = camera.getServer();
            Gateway gateway = server.getGateway();
            // Record mode selects the gateway's recorded stream group; otherwise the live stream
            // group id is sent.
            if (stream.getRecordMode()) {
                json.put("streamGroupId", gateway.getRecordStreamGroupId());
            } else {
                json.put("streamGroupId", gateway.getStreamGroupId());
            }
            json.put("serverId", server.getGid().getBaseIdString());
            json.put("cameraId", camera.getGid().getBaseIdString());

            StreamParams params = new StreamParams(point, size, quality);
            json.put("params", params.json);
        } catch (JSONException e) {
        }
    }
}
