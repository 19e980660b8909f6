/*
 * Builds the JSON string for three optional camera settings, each an entry with an id, a selected
 * index and a list of strings. TransData.ConvertJson writes each entry that has been set under its
 * key (ExposureCompensation, ZoomRatios, WhiteBalance) and leaves out any entry that is null, so
 * an empty TransData gives "{}".
 */
package com.tormerel.dental.camera.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The camera parameters handed to Unity as JSON: exposure level, zoom ratios and white balances.
 */
public class CameraMap {

    /**
     * One entry: its id, the selected index and the values to choose from.
     */
    public static class Data {
        private int id;
        private int index;
        /**
         * May stay null; toJson then writes an empty array rather than leaving the key out.
         */
        private List<String> list;

        public void setId(int id) {
            this.id = id;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setList(List<String> list) {
            this.list = list;
        }

        /**
         * Example: id 1, index 2 and list [a, b] give {"id":1,"index":2,"list":["a","b"]}, with
         * the key order left to JSONObject.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("index", index);
            json.put("list", list == null ? new JSONArray() : new JSONArray(list));
            return json;
        }
    }

    /**
     * Holds the three entries that are sent together; entries that were never set are skipped in
     * the output.
     */
    public static class TransData {
        private Data exposureCompensation;
        private Data zoomRatios;
        private Data whiteBalance;

        public void setExposureCompensation(Data exposureCompensation) {
            this.exposureCompensation = exposureCompensation;
        }

        public void setZoomRatios(Data zoomRatios) {
            this.zoomRatios = zoomRatios;
        }

        public void setWhiteBalance(Data whiteBalance) {
            this.whiteBalance = whiteBalance;
        }

        /**
         * JSONException is wrapped in an unchecked IllegalStateException, so callers need no
         * checked handling.
         */
        public String ConvertJson() {
            try {
                JSONObject json = new JSONObject();
                put(json, "ExposureCompensation", exposureCompensation);
                put(json, "ZoomRatios", zoomRatios);
                put(json, "WhiteBalance", whiteBalance);
                return json.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * A null entry adds no key at all, unlike a null list inside Data, which still gives
         * "list":[].
         */
        private static void put(JSONObject json, String key, Data data) throws JSONException {
            if (data != null) {
                json.put(key, data.toJson());
            }
        }
    }
}
