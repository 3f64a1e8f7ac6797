package app.laundry;

import app.laundry2.EventHandler;
import com.rentedex.laundrylink.SharedApplication;
import laundry.work.BlufiSubscriber;

/**
 * Event listener that, for events with code 0, hands two values of the user session to
 * BlufiSubscriber.
 */
public class AppEventListener implements EventHandler {

    @Override
    public boolean handle(EventHandler.Event e){
        SharedApplication app = SharedApplication.getInstance();

        // Only code 0 subscribes, yet every event, handled or not, returns true.
        if(e.code == 0) {
            BlufiSubscriber.subscribe(app.getUserSession().getAccount(), app.getUserSession().getLocation() );
        }
        return true;
    }
}
