/*
 * Dagger component that joins the app component's bindings with the repository and use-case
 * modules. It is created through builder(), and appComponent must be set before build(), since
 * AppComponent is a declared dependency.
 */
package base

import app.component.AppComponent
import app.di.RepositoryModule
import app.di.UseCaseModule
import dagger.Component

/**
 * Gives screens the account and feed repositories, built over the app component.
 */
@Component(dependencies = [AppComponent::class], modules = [RepositoryModule::class, UseCaseModule::class])
interface Injector : AppDependencies {

    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun build(): Injector
    }

    companion object {
        fun builder(): Builder = DaggerInjector.builder()
    }
}
