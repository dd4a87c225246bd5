/*
 * Checks under Robolectric that ResponseParser turns a booking answer's JSON into a
 * TourDetailModel. It also checks that an error answer gives no model and shows its messages in
 * the error TextView. setUp builds a new parser on the Robolectric application context before each
 * test.
 */
package com.norvelia.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norvelia.model.TourDetailModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies an Android application, so a Context and a real TextView exist
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    private Context context;
    private ResponseParser responseParser;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test gets its own parser, so the error TextView set in the second test is never
        // seen by the first.
        responseParser = new ResponseParser(context);
    }

    @Test
    public void readsTheTourOfABookingAnswer() {
        // The answer mixes types on purpose: ids and charges as strings, dateTime, coordinates and
        // rating as numbers, and rentalPackageDetails as a nested object read into its own model.
        String answer = "{\"tourId\":\"501\",\"userTourId\":\"NV-501\",\"status\":\"accepted\","
                + "\"dateTime\":1700000000000,\"firstName\":\"Ravi\",\"phone\":\"99887\",\"phoneCode\":\"+91\","
                + "\"sourceLatitude\":12.97,\"sourceLongitude\":77.59,\"sourceAddress\":\"MG Road\","
                + "\"destinationLatitude\":13.2,\"destinationLongitude\":77.7,\"charges\":\"250.5\","
                + "\"carTypeId\":\"2\",\"paymentType\":\"1\",\"rating\":4.5,\"isSurgePriceApplied\":true,"
                + "\"surgePrice\":1.5,\"jobExpireTime\":30,\"isRentalBooking\":true,"
                + "\"rentalPackageDetails\":{\"rentalPackageFareId\":\"9\",\"baseFare\":\"999\"}}";

        TourDetailModel tour = responseParser.getCurrentJobModel(answer);

        assertNotNull(tour);
        assertEquals("501", tour.getTourId());
        assertEquals("NV-501", tour.getUserTourId());
        // The status "accepted" read from the answer must be one that isValidDriverTrip accepts.
        assertTrue(tour.isValidDriverTrip(tour.getStatus()));
        // a number the server sends for the pickup time is kept as its text
        assertEquals("1700000000000", tour.getDateTime());
        assertEquals(12.97, tour.getSourceLatitude(), 1e-9);
        assertEquals(77.7, tour.getDestinationLongitude(), 1e-9);
        assertEquals("250.5", tour.getCharges());
        // A delta of 0 works because 4.5 is exactly representable as a float.
        assertEquals(4.5f, tour.getRating(), 0f);
        assertTrue(tour.isSurgePriceApplied());
        assertEquals(1.5, tour.getSurgePrice(), 1e-9);
        // The expected value is boxed because getJobExpireTime returns an Integer object and is
        // compared with equals.
        assertEquals(Integer.valueOf(30), tour.getJobExpireTime());
        assertTrue(tour.isRentalBooking());
        assertEquals("999", tour.getRentalPackageDetails().getBaseFare());
        // The answer has no acknowledged field, so the flag keeps its default of false.
        assertFalse(tour.isAcknowledged());
    }

    @Test
    public void showsTheMessagesOfAnErrorAnswerAndGivesNoModel() {
        TextView txtError = new TextView(context);
        // The view starts GONE so that the VISIBLE check below shows that the parser made it
        // visible.
        txtError.setVisibility(View.GONE);
        responseParser.setTxtErrorMsg(txtError);
        String answer = "{\"type\":\"ERROR-BUSSINESS\",\"statusCode\":400,"
                + "\"messages\":[\"Wrong password\",\"Try again\"]}";

        // An answer of type ERROR-BUSSINESS yields null instead of a user model.
        assertNull(responseParser.getUserModel(answer));
        assertEquals(View.VISIBLE, txtError.getVisibility());
        // The messages array is joined with a bare comma: "Wrong password" and "Try again" become
        // "Wrong password,Try again".
        assertEquals("Wrong password,Try again", txtError.getText().toString());
    }
}
