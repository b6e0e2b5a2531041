/*
 * Exposes the signed-in account and its coach status by reading whatever Account the Session
 * currently holds, and changes that account through ApiV3 calls. authenticate and fetchUserInfo
 * each turn a user payload into a fresh Account and store it in the session, so every derived
 * property reflects the latest successful call. authenticate also stores the bearer token and
 * password. createAccount chains registration into authenticate, so a new user ends up signed in.
 * updateUser requires a stored account with a positive id before it sends anything.
 */
package app.account

import api.ApiV3
import app.network2.Session
import api.payload.UserAuthenticatePayload
import api.payload.UserCreatePayload
import api.payload.UserProfilePayload
import me.optimize.data.OptimizeAPIError
import me.optimize.data.model.Account
import me.optimize.features.coach.CoachClass
import io.reactivex.Observable
import io.reactivex.functions.Function
import timber.log.Timber

open class AccountRepository(private val apiv3: ApiV3, val session: Session) {

    /**
     * Read through on every access, so it is null whenever the session holds no account.
     */
    val account: Account?
        get() = session.account

    val isLoggedIn: Boolean
        get() = account != null

    val initials: String
        get() = account?.initials ?: ""

    /**
     * A lifetime coach gets only CoachClass.latest, whatever classes are stored. Anyone else gets
     * the account's own list, and a signed-out user gets an empty list.
     */
    val coachClasses: List<CoachClass>
        get() = account?.let { account -> if (account.isLifetimeCoach) listOf(CoachClass.latest) else account.coachClasses } ?: listOf()

    val isCoach: Boolean
        get() = account?.isCoach ?: false

    val isCoachExpired: Boolean
        get() = account?.isCoachExpired ?: false

    fun createAccount(accountModel: AccountModel, purchaseSKU: String, purchaseOrderId: String, purchaseToken: String): Observable<Account> {
        val userCreatePayload = UserCreatePayload(accountModel.email, accountModel.firstName, accountModel.lastName, accountModel.password)
        // authenticate is only called once the create call emits, so credentials are cleared and
        // the new user signed in only after registration succeeded. Errors from either step are
        // wrapped by OptimizeAPIError.
        return apiv3.updateUser(userCreatePayload)
                .concatMap { authenticate(accountModel.email, accountModel.password) }
                .onErrorResumeNext(Function { OptimizeAPIError.wrapException(it) })
    }

    fun authenticate(email: String, password: String): Observable<Account> {
        // Runs as soon as authenticate is called, before anything subscribes to the returned
        // Observable.
        session.clearCredentials()
        val userAuthenticatePayload = UserAuthenticatePayload(email, password)
        return apiv3.login(userAuthenticatePayload)
                .onErrorResumeNext(Function { OptimizeAPIError.wrapException(it) })
                .map { userAuthenticateResultPayload ->
                    val token = userAuthenticateResultPayload.token
                            ?: throw IllegalArgumentException("User Bearer Token is missing")
                    // Starts with an empty mutable list, then update is applied with the same
                    // payload.
                    val account = Account(
                            userAuthenticateResultPayload.userId,
                            userAuthenticateResultPayload.appUserId,
                            userAuthenticateResultPayload.legacyId,
                            userAuthenticateResultPayload.firstName,
                            userAuthenticateResultPayload.lastName,
                            userAuthenticateResultPayload.email,
                            userAuthenticateResultPayload.isActiveMember,
                            userAuthenticateResultPayload.isActiveCoach,
                            userAuthenticateResultPayload.isLifetimeCoach,
                            userAuthenticateResultPayload.isCoachExpired,
                            mutableListOf()
                    )
                    account.update(userAuthenticateResultPayload)
                    // The session is written only after the token check passes, so a response
                    // without a token stores nothing new.
                    session.setAccessToken(token)
                    session.setPassword(password)
                    session.setAccount(account)
                    account
                }
    }

    fun fetchUserInfo(): Observable<Account> {
        return apiv3.getUser()
                .map { userAuthenticateResultPayload ->
                    if (!userAuthenticateResultPayload.isActiveMember) {
                        Timber.w("Membership not valid anymore for ${userAuthenticateResultPayload.userId}.")
                    }
                    val account = Account(
                            userAuthenticateResultPayload.userId,
                            userAuthenticateResultPayload.appUserId,
                            userAuthenticateResultPayload.legacyId,
                            userAuthenticateResultPayload.firstName,
                            userAuthenticateResultPayload.lastName,
                            userAuthenticateResultPayload.email,
                            userAuthenticateResultPayload.isActiveMember,
                            userAuthenticateResultPayload.isActiveCoach,
                            userAuthenticateResultPayload.isLifetimeCoach,
                            userAuthenticateResultPayload.isCoachExpired,
                            mutableListOf()
                    )
                    account.update(userAuthenticateResultPayload)
                    // No token or password is written here, unlike authenticate.
                    session.setAccount(account)
                    account
                }
    }

    fun updateUser(firstName: String, lastName: String, email: String, password: String): Observable<Boolean> {
        // These checks throw synchronously from the call instead of emitting an error through the
        // Observable.
        if (!isLoggedIn) {
            throw Exception("User not authenticated")
        }
        val id = this.account?.id ?: throw  Exception("User not authenticated")

        // An account whose id is 0 or negative is rejected before any request is made.
        if (id <= 0) {
            throw  Exception("User ID is missing")
        }

        val userProfileEditPayload = UserProfilePayload(id, firstName, lastName, email, password)
        // Emits the boolean read from the response's success field.
        return apiv3.updateUserProfile(userProfileEditPayload)
                .map {  it.asJsonObject["success"].asBoolean }

    }

}
