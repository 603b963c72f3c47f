/*
 * Shows the signed-in user's name, email and avatar, and handles logout, three info links and
 * replacing the avatar. Name and email are read from PreferenceRepository once, when the view is
 * created. The avatar follows the Realtime Database node users/<external id>/avatar through
 * avatarChanged, which is attached in onCreateView and detached in onDestroyView. Picking a new
 * image previews it, uploads it to Firebase Storage and writes its download URL to that same node,
 * which fires avatarChanged again to load the image from there. Logout signs out of Google and
 * Firebase, deletes the Firebase account and clears the default preferences before returning to
 * LoginActivity.
 */
package md.msoft.tips.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.activity.LoginActivity;
import md.msoft.tips.api.ApiConstants;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;

public class ProfileFragment extends Fragment {

    /**
     * Set in onCreateView and used by the avatar listener and by onActivityResult.
     */
    ImageView imgPhoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        View btLogout = v.findViewById(R.id.btLogout);
        btLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.warning));
                alertDialog.setMessage(getString(R.string.logout_confirm));
                alertDialog.setNegativeButton(getString(R.string.no), null);
                alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        GoogleSignInOptions gso = AppUtils.getGoogleSignInOptions();
                        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
                        // The Google sign-out is started here without waiting for its result.
                        mGoogleSignInClient.signOut();

                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        if (user != null) {
                            // delete() removes the Firebase account itself, not only the session.
                            // Its completion listener is empty, so nothing below waits for the
                            // outcome or reacts to it.
                            user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                }
                            });
                        }

                        FirebaseAuth.getInstance().signOut();

                        MainApplication.currentUser = null;

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // commit() writes synchronously, so every key in the default preferences
                        // is gone before LoginActivity starts. finish() then closes this screen's
                        // activity.
                        prefs.edit().clear().commit();

                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }
                });
                alertDialog.show();
            }
        });

        View processPersonalDataContainer = v.findViewById(R.id.processPersonalDataCotainer);
        processPersonalDataContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three info rows differ only in the ApiConstants URL they open with
                // ACTION_VIEW.
                String url = ApiConstants.PRIVACY_URL;
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                startActivity(viewIntent);
            }
        });

        View ofertaContainer = v.findViewById(R.id.ofertaContainer);
        ofertaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = ApiConstants.OFERTA_URL;
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                startActivity(viewIntent);
            }
        });

        View contactsContainer = v.findViewById(R.id.contactsContainer);
        contactsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = ApiConstants.CONTACTS_URL;
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                startActivity(viewIntent);
            }
        });

        TextView userName = v.findViewById(R.id.profileUserName);
        // Read only once here, so later preference changes do not reach these views until the view
        // is created again.
        userName.setText(PreferenceRepository.current().getUserFirstName() + " " + PreferenceRepository.current().getUserLastName());

        TextView userEmail = v.findViewById(R.id.profileEmail);
        userEmail.setText(PreferenceRepository.current().getUserEmail());

        imgPhoto = v.findViewById(R.id.imgAvatar);
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Opens a system chooser for any image type. The picked image comes back in
                // onActivityResult under PICK_IMAGE.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
            }
        });

        // addValueEventListener delivers the current value at once and again on every change. That
        // includes the write made after an upload in onActivityResult.
        MainApplication.database
            .getReference("users").child(PreferenceRepository.current().getUserExternalId()).child("avatar").addValueEventListener(avatarChanged);

        return v;
    }

    @Override
    public void onDestroyView() {
        // This must target the same path as in onCreateView, so the user's external id has to be
        // unchanged between the two calls. The listener is identified by the same avatarChanged
        // instance.
        MainApplication.database
            .getReference("users").child(PreferenceRepository.current().getUserExternalId()).child("avatar").removeEventListener(avatarChanged);
        super.onDestroyView();
    }

    ValueEventListener avatarChanged = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // A missing avatar value gives a null photoUrl and leaves the current image untouched.
            if (dataSnapshot != null) {
                String photoUrl = dataSnapshot.getValue(String.class);
                if (photoUrl != null) {
                    // relative paths are served by the service host
                    if (photoUrl.startsWith("/")) {
                        // For example, a stored '/a.png' becomes the host followed by '/a.png'.
                        // Values that don't begin with '/' are used as they are.
                        photoUrl = "https://service.example" + photoUrl;
                    }
                    ImageLoader.getInstance().displayImage(photoUrl, imgPhoto, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // While loading, 32 dp of padding and FIT_CENTER keep the placeholder
                            // small. A failed load keeps this look, because onLoadingFailed
                            // changes nothing.
                            ImageView imageView = (ImageView) view;
                            int padding = AppUtils.dpAsPixels(getActivity(), 32);
                            view.setPadding(padding, padding, padding, padding);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // A completed or cancelled load removes the padding and switches to
                            // CENTER_CROP, so the photo fills the view.
                            ImageView imageView = (ImageView) view;
                            view.setPadding(0, 0, 0, 0);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            ImageView imageView = (ImageView) view;
                            view.setPadding(0, 0, 0, 0);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    public static final int PICK_IMAGE = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for PICK_IMAGE is handled. A cancelled picker leaves both the
        // image and the stored avatar unchanged.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri filePath = data.getData();
            try {
                //getting image from gallery
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);

                //Setting image to ImageView
                imgPhoto.setImageBitmap(bitmap);
            } catch (IOException e) {
                // A failed preview is only printed, and the upload below still runs with the same
                // Uri.
                e.printStackTrace();
            }

            // The object is named after the user's external id at the storage root, so each new
            // upload replaces the previous one.
            final StorageReference ref = FirebaseStorage.getInstance().getReference().child(PreferenceRepository.current().getUserExternalId());
            ref.putFile(filePath)
                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        // Only a successful upload goes on to fetch its download URL. After a
                        // failed upload the local preview stays on screen and the database is not
                        // touched.
                        if (task.isSuccessful()) {
                            ref.getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        // Writing the URL to the avatar node triggers
                                        // avatarChanged, which reloads the image from that URL in
                                        // place of the local preview.
                                        MainApplication.database
                                            .getReference("users")
                                            .child(PreferenceRepository.current().getUserExternalId())
                                            .child("avatar")
                                            .setValue(uri.toString());
                                    }
                                });
                        }
                    }
                });
        }
    }
}
