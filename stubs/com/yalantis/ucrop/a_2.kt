// Stand-in for an obfuscated listener event of a library (a_2): like AnalyticsEventFactory, it
// gives its kind to the listener.
package com.yalantis.ucrop

import analytics.AnalyticsEventFactory

class a_2(kind: Int) : AnalyticsEventFactory(kind)
