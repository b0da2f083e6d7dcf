/* Part of the Mimopay payment stand-in (see Mimopay): how a payment answers. */
package com.mimopay;

import java.util.ArrayList;

public interface MimopayInterface {
    void onReturn(String what, ArrayList<String> up);
}
