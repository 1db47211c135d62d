/*
 * Describes one purchasable item by combining the game-side identifiers read by format with store
 * details copied from a Google Play Billing SkuDetails. It also serializes a list of items to a
 * JSON array string. format fills the identifiers, copyGoogleProductInfo fills the store fields,
 * and toJsonArray writes every field, so a field not yet filled goes out as its default value.
 */
package com.wellevex.nosdk.bean;

import com.android.billingclient.api.SkuDetails;

import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {

    private int goodsID;
    private String payment;
    private String productID;
    /**
     * Price in micro-units as reported by SkuDetails.getPriceAmountMicros, so 1990000 stands for
     * 1.99 in currencyCode.
     */
    private long storePrice;
    private String currencyCode;
    private String currencySymbol;
    private String title;
    private String description;
    private String extInfo;

    public int getGoodsID() {
        return goodsID;
    }

    public void setGoodsID(int goodsID) {
        this.goodsID = goodsID;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public long getStorePrice() {
        return storePrice;
    }

    public void setStorePrice(long storePrice) {
        this.storePrice = storePrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void copyGoogleProductInfo(SkuDetails skuDetails) {
        productID = skuDetails.getSku();
        storePrice = skuDetails.getPriceAmountMicros();
        currencyCode = skuDetails.getPriceCurrencyCode();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        // The whole original SKU JSON is kept as extInfo, replacing any value set earlier.
        extInfo = skuDetails.getOriginalJson();
        try {
            // Currency.getInstance throws for a null or unknown code. The exception is caught, so
            // the other store fields stay set and currencySymbol keeps its previous value.
            // getSymbol() renders the symbol for the default locale, so the same code can show
            // differently on different devices.
            currencySymbol = Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ProductInfo format(JSONObject jsonObject) {
        // Reads only goodsID, payment and productID. Missing keys give 0 or an empty string, and
        // the price, currency and text fields remain null or 0.
        if (jsonObject == null) return null;
        ProductInfo info = new ProductInfo();
        info.goodsID = jsonObject.optInt("goodsID");
        info.payment = jsonObject.optString("payment");
        info.productID = jsonObject.optString("productID");
        return info;
    }

    public static String toJsonArray(List<ProductInfo> infos) {
        // An empty or null list yields an empty string rather than "[]".
        if (infos == null || infos.isEmpty()) return "";
        JSONArray jsonArray = new JSONArray();
        for (ProductInfo info : infos) {
            // Null entries are skipped, so a list of three items with one null writes a
            // two-element array.
            if (info == null) continue;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("goodsID", info.getGoodsID());
                jsonObject.put("payment", info.getPayment());
                jsonObject.put("productID", info.getProductID());
                jsonObject.put("storePrice", info.getStorePrice());
                jsonObject.put("currencyCode", info.getCurrencyCode());
                jsonObject.put("currencySymbol", info.getCurrencySymbol());
                jsonObject.put("title", info.getTitle());
                jsonObject.put("description", info.getDescription());
                jsonObject.put("extInfo", info.getExtInfo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }
}
