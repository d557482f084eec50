/*
 * Supplies the widget list with a ListViewFactory built from the application context and the
 * request intent.
 */
package io.edo.agenda.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ListViewRemoteService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListViewFactory(getApplicationContext(), intent);
    }
}
