/*
 * Gson deserializer that turns a JSON number into a PaymentType. It uses the number as an index
 * into the enum's declared constants.
 */
package md.msoft.tips.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import md.msoft.tips.data.model.PaymentType;

public class PaymentTypeDeserializer implements JsonDeserializer<PaymentType> {

    @Override
    public PaymentType deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        int result = json.getAsInt();
        // For example, 2 gives TransferOut. Values outside 0 to 3 throw
        // ArrayIndexOutOfBoundsException, and non-numeric elements fail in getAsInt.
        return PaymentType.values()[result];
    }
}
