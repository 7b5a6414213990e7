package app.ui;

import java.util.List;

// supplies the components a drag may start from (looked up by name)
interface ListSource {

    List getItems();
}
