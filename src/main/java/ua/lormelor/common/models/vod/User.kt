/*
 * The VOD user's paid block, holding an optional expiry date; either may be null.
 */
package ua.lormelor.common.models.vod

import java.util.Date

data class User(val paid: Paid?) {
    data class Paid(val expires: Date?)
}
