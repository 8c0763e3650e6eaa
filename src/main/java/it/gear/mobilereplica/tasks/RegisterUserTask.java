package it.gear.mobilereplica.tasks;

import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;

/**
 * Registers a new user by e-mail with the server; true when the server took it.
 */
public final class RegisterUserTask extends AsyncTask<Void, Void, Boolean> {
    private final String mEmail;

    public RegisterUserTask(String email) {
        mEmail = email;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return MobileReplicaController.getNewInstance().registerUser(mEmail);
    }
}
